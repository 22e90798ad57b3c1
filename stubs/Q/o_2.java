/*
 * Stands for CameraX's SurfaceOutput (minified Q.o_2): c(executor, listener) = getSurface, which
 * keeps the close-event listener in b and hands out the output surface.
 */
package Q;

import android.view.Surface;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class o_2 {
    public final Surface surface;
    public final AtomicReference<C0.a_2<Object>> b = new AtomicReference<>();
    public boolean closed;

    public o_2(Surface surface) {
        this.surface = surface;
    }

    public Surface c(Executor executor, C0.a_2<Object> listener) {
        b.set(listener);
        return surface;
    }

    public void close() {
        closed = true;
    }
}
