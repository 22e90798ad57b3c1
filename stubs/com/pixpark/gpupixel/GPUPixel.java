/*
 * Stands for GPUPixel's Java entry point (com.pixpark.gpupixel.GPUPixel): Init sets the library up
 * for an app, copyResource writes the filter resources into the app's files (here the whitening
 * curve, filesDir/gpupixel/res/white_curve.bin, 256 bytes) that filters load when created.
 */
package com.pixpark.gpupixel;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class GPUPixel {
    public static volatile boolean initialized;
    public static volatile File resourceDir;

    private GPUPixel() {
    }

    public static void Init(Context context) {
        resourceDir = new File(context.getFilesDir(), "gpupixel/res");
        initialized = true;
    }

    public static void copyResource(Context context) {
        File dir = new File(context.getFilesDir(), "gpupixel/res");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("cannot create " + dir);
        }
        // a brightening curve: y + 0.6 * y * (1 - y / 255), rising and never above 255
        byte[] curve = new byte[256];
        for (int y = 0; y < 256; y++) {
            curve[y] = (byte) Math.min(255, Math.round(y + 0.6f * y * (1f - y / 255f)));
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "white_curve.bin"))) {
            out.write(curve);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write the GPUPixel resources", e);
        }
    }
}
