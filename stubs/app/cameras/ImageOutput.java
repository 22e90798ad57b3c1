/*
 * Stands for a CameraX image output backed by an ImageReader: release closes the reader.
 */
package app.cameras;

import android.media.ImageReader;

public final class ImageOutput {
    public final ImageReader reader;
    public boolean released;

    public ImageOutput(ImageReader reader) {
        this.reader = reader;
    }

    public void release() {
        if (reader != null) {
            reader.close();
        }
        released = true;
    }
}
