/*
 * Stands for CameraX's DualSurfaceProcessor (minified R.e_2): renderer a, GL executor G and handler
 * H, output surfaces L, input count I, primary (M) and secondary (N) input textures. Frames of the
 * secondary texture are rendered into every output.
 */
package R;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.Surface;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class e_2 implements SurfaceTexture.OnFrameAvailableListener {
    public final c_2 a;
    public final Executor G;
    public final Handler H;
    public final Map<Q.o_2, Surface> L = new LinkedHashMap<>();
    public int I;
    public SurfaceTexture M;
    public SurfaceTexture N;

    public e_2(c_2 renderer, Executor glExecutor, Handler glHandler) {
        a = renderer;
        G = glExecutor;
        H = glHandler;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        if (M != null && N != null) {
            a.render();
        }
    }
}
