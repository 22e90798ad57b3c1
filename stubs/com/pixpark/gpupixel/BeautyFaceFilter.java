/*
 * Stands for GPUPixel's beauty-face filter: skin smoothing (a 3x3 box blur of the luma plane mixed
 * in by the smooth level) and whitening (the resource whitening curve mixed in by the white
 * level), both levels 0..1. create fails before GPUPixel.Init; a filter whose resources are
 * missing is created but not loaded.
 */
package com.pixpark.gpupixel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class BeautyFaceFilter {
    public volatile float smoothLevel;
    public volatile float whiteLevel;
    public final byte[] whiteCurve;
    public volatile boolean destroyed;

    private BeautyFaceFilter(byte[] whiteCurve) {
        this.whiteCurve = whiteCurve;
    }

    public static BeautyFaceFilter create() {
        if (!GPUPixel.initialized) {
            throw new IllegalStateException("GPUPixel.Init was not called");
        }
        byte[] curve = null;
        try {
            File file = new File(GPUPixel.resourceDir, "white_curve.bin");
            if (file.length() == 256) {
                curve = Files.readAllBytes(file.toPath());
            }
        } catch (IOException ignored) {
        }
        return new BeautyFaceFilter(curve);
    }

    public boolean isLoaded() {
        return whiteCurve != null && !destroyed;
    }

    public void setSmoothLevel(float level) {
        smoothLevel = Math.max(0f, Math.min(1f, level));
    }

    public void setWhiteLevel(float level) {
        whiteLevel = Math.max(0f, Math.min(1f, level));
    }

    /** Filters a luma plane of width x height (row stride = width) from in to out. */
    public void process(byte[] in, byte[] out, int width, int height) {
        if (!isLoaded()) {
            throw new IllegalStateException("filter not loaded");
        }
        float smooth = smoothLevel;
        float white = whiteLevel;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sum = 0;
                int count = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int sx = x + dx;
                        int sy = y + dy;
                        if (sx >= 0 && sy >= 0 && sx < width && sy < height) {
                            sum += in[sy * width + sx] & 0xff;
                            count++;
                        }
                    }
                }
                float value = (in[y * width + x] & 0xff) * (1 - smooth) + ((float) sum / count) * smooth;
                int level = Math.round(value);
                value = level * (1 - white) + (whiteCurve[level] & 0xff) * white;
                out[y * width + x] = (byte) Math.round(value);
            }
        }
    }

    public void destroy() {
        destroyed = true;
    }
}
