/*
 * Stands for DefaultSurfaceProcessor's provideSurface result listener (minified Q.e_2): once the
 * camera is done with the input surface, it detaches the texture, releases texture and surface and
 * lowers the processor's input count.
 */
package Q;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public class e_2 implements C0.a_2<Object> {
    private final f_2 processor;
    private final A.Q0_2 request;
    private final SurfaceTexture texture;
    private final Surface surface;

    public e_2(f_2 processor, A.Q0_2 request, SurfaceTexture texture, Surface surface) {
        this.processor = processor;
        this.request = request;
        this.texture = texture;
        this.surface = surface;
    }

    @Override
    public void accept(Object result) {
        request.clearTransformationInfoListener();
        texture.setOnFrameAvailableListener(null);
        texture.release();
        surface.release();
        processor.M--;
    }
}
