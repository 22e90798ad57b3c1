// Stand-in for TensorFlow Lite's org.tensorflow.lite.Interpreter running the person segmentation model
// (segmentation-multiclass.tflite, six classes: 0 background, 1 hair, 2 body skin, 3 face skin, 4 clothes,
// 5 other). It checks that the model file is a TFLite flatbuffer ("TFL3" identifier) and then labels each
// pixel of the given RGB input by its colour: bright grey-white as background, skin tones as body skin, very
// dark as hair, anything else as clothes. Output: one score per class and pixel (1 for the chosen class).
package org.tensorflow.lite;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Interpreter implements Closeable {
    private volatile boolean closed;

    public Interpreter(File modelFile) {
        byte[] head = new byte[8];
        try (InputStream in = new FileInputStream(modelFile)) {
            if (in.read(head) != 8) throw new IllegalArgumentException("model file too short: " + modelFile);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read model " + modelFile, e);
        }
        if (head[4] != 'T' || head[5] != 'F' || head[6] != 'L' || head[7] != '3')
            throw new IllegalArgumentException("not a TFLite model: " + modelFile);
    }

    /** input float[1][H][W][3] RGB in 0..1, output float[1][H][W][6]. */
    public void run(Object input, Object output) {
        if (closed) throw new IllegalStateException("Interpreter has already been closed.");
        float[][][] in = ((float[][][][]) input)[0];
        float[][][] out = ((float[][][][]) output)[0];
        for (int y = 0; y < in.length; y++) {
            for (int x = 0; x < in[y].length; x++) {
                float r = in[y][x][0], g = in[y][x][1], b = in[y][x][2];
                float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
                int label;
                if (max > 0.75f && max - min < 0.12f) label = 0;
                else if (r > 0.37f && g > 0.16f && b > 0.08f && r > g && r > b && r - min > 0.06f && r - g > 0.06f) label = 2;
                else if (max < 0.15f) label = 1;
                else label = 4;
                float[] scores = out[y][x];
                for (int k = 0; k < scores.length; k++) scores[k] = k == label ? 1f : 0f;
            }
        }
    }

    public void close() {
        closed = true;
    }
}
