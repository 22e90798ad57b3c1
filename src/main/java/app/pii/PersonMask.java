/*
 * The loaded person-segmentation model (segmentation-multiclass.tflite). segment turns an NV21 frame into the
 * upright 256x256 RGB input, runs the interpreter and takes the best class of each cell. current is the mask in
 * use (loaded for a call, freed in the background), maskFile the model file it loads from, and every load,
 * swap and free of current is done under loaderLock.
 */
package app.pii;

import app.mask.PersonMaskLoader;
import app.scan.FrameInfo;

import java.io.File;
import java.util.ArrayDeque;

import kotlin.LazyKt;

import org.tensorflow.lite.Interpreter;

public final class PersonMask {
    public static final int SIZE = 256;
    public static final int CLASSES = 6;
    /** Cells the text box is grown by when looking for skin near it. */
    public static final int MARGIN = 8;

    public static volatile PersonMask current;
    public static volatile File maskFile;
    public static final PersonMaskLoader loaderLock = new PersonMaskLoader();

    public final Interpreter interpreter;

    public PersonMask(Interpreter interpreter) {
        this.interpreter = interpreter;
    }

    public MaskResult segment(FrameInfo frame, int rotW, int rotH) {
        float[][][][] input = new float[1][SIZE][SIZE][3];
        int w = frame.width;
        int h = frame.height;
        byte[] nv21 = frame.nv21;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // the upright cell centre, mapped back into the raw frame
                int ux = Math.min(rotW - 1, (int) ((x + 0.5f) * rotW / SIZE));
                int uy = Math.min(rotH - 1, (int) ((y + 0.5f) * rotH / SIZE));
                int sx, sy;
                if (frame.rotation == 90) { sx = uy; sy = h - 1 - ux; }
                else if (frame.rotation == 180) { sx = w - 1 - ux; sy = h - 1 - uy; }
                else if (frame.rotation == 270) { sx = w - 1 - uy; sy = ux; }
                else { sx = ux; sy = uy; }
                float lum = (nv21[sy * w + sx] & 0xff);
                int uv = w * h + (sy / 2) * w + (sx / 2) * 2;
                float v = (nv21[uv] & 0xff) - 128f;
                float u = (nv21[uv + 1] & 0xff) - 128f;
                input[0][y][x][0] = clamp((lum + 1.402f * v) / 255f);
                input[0][y][x][1] = clamp((lum - 0.344f * u - 0.714f * v) / 255f);
                input[0][y][x][2] = clamp((lum + 1.772f * u) / 255f);
            }
        }
        float[][][][] output = new float[1][SIZE][SIZE][CLASSES];
        interpreter.run(input, output);
        byte[] labels = new byte[SIZE * SIZE];
        int person = 0;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                float[] scores = output[0][y][x];
                int best = 0;
                for (int k = 1; k < CLASSES; k++) if (scores[k] > scores[best]) best = k;
                labels[y * SIZE + x] = (byte) best;
                if (best != 0) person++;
            }
        }
        return new MaskResult(labels, LazyKt.lazy(() -> outerBackground(labels)), MARGIN, (float) person / (SIZE * SIZE));
    }

    // Background cells connected to the frame border; background enclosed by the person (a held card) stays free.
    static boolean[] outerBackground(byte[] labels) {
        boolean[] seen = new boolean[SIZE * SIZE];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int i = 0; i < SIZE; i++) {
            int[] border = {i, (SIZE - 1) * SIZE + i, i * SIZE, i * SIZE + SIZE - 1};
            for (int cell : border) {
                if (labels[cell] == 0 && !seen[cell]) { seen[cell] = true; queue.add(cell); }
            }
        }
        while (!queue.isEmpty()) {
            int cell = queue.poll();
            int x = cell % SIZE, y = cell / SIZE;
            int[] next = {x > 0 ? cell - 1 : -1, x < SIZE - 1 ? cell + 1 : -1, y > 0 ? cell - SIZE : -1, y < SIZE - 1 ? cell + SIZE : -1};
            for (int n : next) {
                if (n >= 0 && labels[n] == 0 && !seen[n]) { seen[n] = true; queue.add(n); }
            }
        }
        return seen;
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
