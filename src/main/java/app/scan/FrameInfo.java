/*
 * A raw NV21 camera frame with the clockwise rotation (0..359) that makes it upright. ScanMath and PersonMask
 * map upright coordinates back into it.
 */
package app.scan;

public final class FrameInfo {
    public final int rotation;
    public final int width;
    public final int height;
    public final byte[] nv21;

    public FrameInfo(int rotation, int width, int height, byte[] nv21) {
        this.rotation = rotation;
        this.width = width;
        this.height = height;
        this.nv21 = nv21;
    }

    /** Luma (0..255) at upright column x, row y. */
    public int lumaAt(int x, int y) {
        int sx, sy;
        if (rotation == 90) { sx = y; sy = height - 1 - x; }
        else if (rotation == 180) { sx = width - 1 - x; sy = height - 1 - y; }
        else if (rotation == 270) { sx = width - 1 - y; sy = x; }
        else { sx = x; sy = y; }
        return nv21[sy * width + sx] & 0xff;
    }
}
