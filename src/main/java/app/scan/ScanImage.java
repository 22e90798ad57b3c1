/*
 * The upright luma plane of a frame (the frame turned by its rotation), in which OCR line boxes are measured.
 */
package app.scan;

public final class ScanImage {
    public final int width;
    public final int height;
    public final byte[] luma;

    public ScanImage(int width, int height, byte[] luma) {
        this.width = width;
        this.height = height;
        this.luma = luma;
    }

    public int at(int x, int y) {
        return luma[y * width + x] & 0xff;
    }
}
