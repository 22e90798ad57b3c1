/*
 * Stands for a CameraX camera2 ImageWriter listener (minified t.Q0_2): each image the writer hands
 * back frees one slot of the writer's pending-image budget.
 */
package t;

import android.media.ImageWriter;

import java.util.concurrent.Semaphore;

public class Q0_2 implements ImageWriter.OnImageReleasedListener {
    public final Semaphore freeSlots;

    public Q0_2(Semaphore freeSlots) {
        this.freeSlots = freeSlots;
    }

    @Override
    public void onImageReleased(ImageWriter writer) {
        freeSlots.release();
    }
}
