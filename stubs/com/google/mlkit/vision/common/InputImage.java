// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage: an NV21 camera frame with the clockwise rotation
// that makes it upright.
package com.google.mlkit.vision.common;

public class InputImage {
    public static final int IMAGE_FORMAT_NV21 = 17;

    private final byte[] bytes;
    private final int width;
    private final int height;
    private final int rotationDegrees;

    private InputImage(byte[] bytes, int width, int height, int rotationDegrees) {
        this.bytes = bytes;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromByteArray(byte[] bytes, int width, int height, int rotationDegrees, int format) {
        // Only NV21 is accepted in this stub, while ML Kit's fromByteArray also takes YV12 frames.
        if (format != IMAGE_FORMAT_NV21) throw new IllegalArgumentException("only NV21 is supported");
        if (bytes.length < width * height) throw new IllegalArgumentException("frame smaller than " + width + "x" + height);
        return new InputImage(bytes, width, height, ((rotationDegrees % 360) + 360) % 360);
    }

    public byte[] getByteArray() {
        return bytes;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
