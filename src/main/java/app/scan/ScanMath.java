/*
 * Measures on camera frames for the scanner: the upright luma image, a per-block brightness table, how legible
 * (confidenceOf) and how prominent (strengthOf) an OCR line box is, the digit pairs that swap when a number is
 * read upside down, and the similarity of two digit strings.
 */
package app.scan;

import java.util.HashMap;
import java.util.Map;

public final class ScanMath {
    /** Side of the square blocks of lumaTable, in upright pixels. */
    public static final int BLOCK = 8;

    /** Digit -> the digit it reads as when turned by 180 degrees (0, 1 and 8 stay themselves). */
    public static final Map<Character, Character> CONFUSABLES = new HashMap<>();

    static {
        CONFUSABLES.put('6', '9');
        CONFUSABLES.put('9', '6');
    }

    private ScanMath() {
    }

    public static ScanImage makeFrame(int w, int h, int rot, byte[] nv21) {
        FrameInfo frame = new FrameInfo(((rot % 360) + 360) % 360, w, h, nv21);
        int uw = rot % 180 == 0 ? w : h;
        int uh = rot % 180 == 0 ? h : w;
        byte[] luma = new byte[uw * uh];
        for (int y = 0; y < uh; y++) {
            for (int x = 0; x < uw; x++) {
                luma[y * uw + x] = (byte) frame.lumaAt(x, y);
            }
        }
        return new ScanImage(uw, uh, luma);
    }

    /** Length of the longest common subsequence: how many characters of a appear in order in b. */
    public static int similarity(String a, String b) {
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int i = 1; i <= a.length(); i++) {
            for (int j = 1; j <= b.length(); j++) {
                current[j] = a.charAt(i - 1) == b.charAt(j - 1)
                        ? previous[j - 1] + 1 : Math.max(previous[j], current[j - 1]);
            }
            int[] t = previous;
            previous = current;
            current = t;
        }
        return previous[b.length()];
    }

    /** Mean luma of each BLOCK x BLOCK block of the upright frame, row by row. */
    public static float[] lumaTable(FrameInfo frame, int rotW, int rotH) {
        int cols = (rotW + BLOCK - 1) / BLOCK;
        int rows = (rotH + BLOCK - 1) / BLOCK;
        float[] table = new float[cols * rows];
        int[] counts = new int[cols * rows];
        for (int y = 0; y < rotH; y++) {
            for (int x = 0; x < rotW; x++) {
                int i = (y / BLOCK) * cols + x / BLOCK;
                table[i] += frame.lumaAt(x, y);
                counts[i]++;
            }
        }
        for (int i = 0; i < table.length; i++) table[i] /= counts[i];
        return table;
    }

    /**
     * Legibility of the line: the gap between the mean of the bright and the mean of the dark pixels inside its
     * box, over the full 0..255 range.
     */
    public static float confidenceOf(ScanImage image, int rotW, int rotH, OcrLine line) {
        int x0 = clamp(line.left, 0, rotW - 1), x1 = clamp(line.right, x0 + 1, rotW);
        int y0 = clamp(line.top, 0, rotH - 1), y1 = clamp(line.bottom, y0 + 1, rotH);
        long sum = 0;
        int n = 0;
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) { sum += image.at(x, y); n++; }
        float mean = (float) sum / n;
        long bright = 0, dark = 0;
        int nb = 0, nd = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int v = image.at(x, y);
                if (v > mean) { bright += v; nb++; } else { dark += v; nd++; }
            }
        }
        if (nb == 0 || nd == 0) return 0f;
        return Math.min(1f, ((float) bright / nb - (float) dark / nd) / 255f);
    }

    /**
     * Prominence of the line: how far its ink (the darkest tenth of the box, or the brightest for light text)
     * stands from the blocks around the box, times its height relative to the frame (full at 4 % of the
     * height). The brightness table is built when none is given.
     */
    public static float strengthOf(FrameInfo frame, int rotW, int rotH, OcrLine line, float[] luma) {
        if (luma == null) luma = lumaTable(frame, rotW, rotH);
        int cols = (rotW + BLOCK - 1) / BLOCK;
        int rows = (rotH + BLOCK - 1) / BLOCK;
        int bx0 = clamp(line.left / BLOCK - 1, 0, cols - 1), bx1 = clamp(line.right / BLOCK + 1, 0, cols - 1);
        int by0 = clamp(line.top / BLOCK - 1, 0, rows - 1), by1 = clamp(line.bottom / BLOCK + 1, 0, rows - 1);
        float around = 0f;
        int n = 0;
        for (int by = by0; by <= by1; by++) {
            for (int bx = bx0; bx <= bx1; bx++) {
                if (by == by0 || by == by1 || bx == bx0 || bx == bx1) { around += luma[by * cols + bx]; n++; }
            }
        }
        around /= n;
        int[] histogram = new int[256];
        int total = 0;
        int x0 = clamp(line.left, 0, rotW - 1), x1 = clamp(line.right, x0 + 1, rotW);
        int y0 = clamp(line.top, 0, rotH - 1), y1 = clamp(line.bottom, y0 + 1, rotH);
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) { histogram[frame.lumaAt(x, y)]++; total++; }
        int darkInk = percentile(histogram, total, 0.1f);
        int lightInk = percentile(histogram, total, 0.9f);
        float contrast = Math.max(around - darkInk, lightInk - around) / 255f;
        float size = Math.min(1f, (float) (line.bottom - line.top) / rotH / 0.04f);
        return Math.max(0f, Math.min(1f, contrast * 1.5f)) * size;
    }

    private static int percentile(int[] histogram, int total, float share) {
        int seen = 0;
        for (int v = 0; v < 256; v++) {
            seen += histogram[v];
            if (seen >= total * share) return v;
        }
        return 255;
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }
}
