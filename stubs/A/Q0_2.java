/*
 * Stands for CameraX's SurfaceRequest (minified A.Q0_2): b is the requested resolution, f whether
 * it is the primary input; b(surface, executor, listener) = provideSurface, c(executor, listener) =
 * setTransformationInfoListener (delivered at once when the camera already set the info). close()
 * is the camera side saying it is done with the surface: the result listener gets the surface.
 */
package A;

import android.util.Size;
import android.view.Surface;

import java.util.concurrent.Executor;

public class Q0_2 {
    public final Size b;
    public final boolean f;
    public Surface surface;
    public Executor surfaceExecutor;
    public C0.a_2<Object> resultListener;
    public Object transformationInfo;
    public Executor infoExecutor;
    public C0.a_2<Object> infoListener;

    public Q0_2(Size resolution, boolean primary) {
        b = resolution;
        f = primary;
    }

    public void b(Surface surface, Executor executor, C0.a_2<Object> listener) {
        if (this.surface != null) {
            throw new IllegalStateException("Surface already provided");
        }
        this.surface = surface;
        surfaceExecutor = executor;
        resultListener = listener;
    }

    public void c(Executor executor, C0.a_2<Object> listener) {
        infoExecutor = executor;
        infoListener = listener;
        Object info = transformationInfo;
        if (info != null) {
            executor.execute(() -> listener.accept(info));
        }
    }

    public void clearTransformationInfoListener() {
        infoExecutor = null;
        infoListener = null;
    }

    public void close() {
        Surface provided = surface;
        C0.a_2<Object> listener = resultListener;
        if (provided != null && listener != null) {
            surfaceExecutor.execute(() -> listener.accept(provided));
        }
    }
}
