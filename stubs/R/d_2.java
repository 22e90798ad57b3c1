/*
 * Stands for DualSurfaceProcessor's provideSurface result listener (minified R.d_2): once the camera
 * is done with the input surface, it detaches and releases the texture and surface and lowers the
 * processor's input count.
 */
package R;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public class d_2 implements C0.a_2<Object> {
    private final e_2 processor;
    private final SurfaceTexture texture;
    private final Surface surface;

    public d_2(e_2 processor, SurfaceTexture texture, Surface surface) {
        this.processor = processor;
        this.texture = texture;
        this.surface = surface;
    }

    @Override
    public void accept(Object result) {
        texture.setOnFrameAvailableListener(null);
        texture.release();
        surface.release();
        processor.I--;
    }
}
