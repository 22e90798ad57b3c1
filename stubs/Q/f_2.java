/*
 * Stands for CameraX's DefaultSurfaceProcessor (minified Q.f_2): renderer a, GL executor G and
 * handler H, output surfaces L, input surface count M and pending snapshots O. Each available
 * camera frame is rendered into the outputs and completes the pending snapshots.
 */
package Q;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.Surface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class f_2 implements SurfaceTexture.OnFrameAvailableListener {
    public final h_2 a;
    public final Executor G;
    public final Handler H;
    public final Map<o_2, Surface> L = new LinkedHashMap<>();
    public int M;
    public final List<a_2> O = new ArrayList<>();

    public f_2(h_2 renderer, Executor glExecutor, Handler glHandler) {
        a = renderer;
        G = glExecutor;
        H = glHandler;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        a.render();
        for (a_2 snapshot : O) {
            snapshot.done.complete(a.frames);
        }
        O.clear();
    }
}
