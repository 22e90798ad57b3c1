/*
 * Stands for CameraX's OpenGlRenderer (the type of the surface processors' field `a`): c is the
 * input texture name, d the initialized flag and f the GL thread that init() ran on; output
 * surfaces are registered with h() and rendered to on each frame.
 */
package Q;

import android.view.Surface;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class h_2 {
    public int c;
    public final AtomicBoolean d = new AtomicBoolean(false);
    public Thread f;
    public final Set<Surface> outputs = new LinkedHashSet<>();
    public Object inputTransformation;
    public int frames;

    /** Runs on the GL thread: binds the renderer to it with the given input texture. */
    public void init(int textureName) {
        c = textureName;
        f = Thread.currentThread();
        d.set(true);
    }

    /** registerOutputSurface */
    public void h(Surface surface) {
        S.i.d(d, true);
        outputs.add(surface);
    }

    public void unregisterOutputSurface(Surface surface) {
        outputs.remove(surface);
    }

    /** Draws the current input frame into every registered output; returns how many got it. */
    public int render() {
        frames++;
        return outputs.size();
    }
}
