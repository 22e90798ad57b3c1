/*
 * Encodes NV21 YuvImage data as JPEG in Robolectric by converting the requested rectangle to ARGB
 * pixels and compressing them through Bitmap.
 */
package app.scan;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Robolectric has no JPEG encoder for YuvImage: this one converts the NV21 data and encodes it with Bitmap. */
@Implements(YuvImage.class)
public class ShadowYuvImageJpeg {
    @RealObject
    YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        byte[] nv21 = real.getYuvData();
        int w = real.getWidth();
        int h = real.getHeight();
        int[] argb = new int[rect.width() * rect.height()];
        for (int y = 0; y < rect.height(); y++) {
            for (int x = 0; x < rect.width(); x++) {
                int sx = rect.left + x, sy = rect.top + y;
                float lum = nv21[sy * w + sx] & 0xff;
                // NV21 stores the full Y plane first, then one interleaved V,U pair for each 2×2
                // block, so the pair for (sx, sy) sits at w*h + (sy/2)*w + (sx/2)*2, with V first.
                int uv = w * h + (sy / 2) * w + (sx / 2) * 2;
                float v = (nv21[uv] & 0xff) - 128f, u = (nv21[uv + 1] & 0xff) - 128f;
                // These are the full-range BT.601 factors for YCbCr to RGB, the ones JPEG uses.
                int r = clamp(lum + 1.402f * v), g = clamp(lum - 0.344f * u - 0.714f * v), b = clamp(lum + 1.772f * u);
                argb[y * rect.width() + x] = 0xff000000 | r << 16 | g << 8 | b;
            }
        }
        return Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    static int clamp(float v) {
        // Rounding and clamping to 0 to 255 keeps an overshoot from the conversion from spilling
        // into the next colour byte when the channels are shifted together.
        return Math.max(0, Math.min(255, Math.round(v)));
    }
}
