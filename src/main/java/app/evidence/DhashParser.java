/*
 * Difference hash of a camera frame, used to drop near-identical frames from evidence packages.
 * compute shrinks the luma plane of an NV21 frame to 9x8 cells and sets one bit per cell pair
 * where the left cell is darker than its right neighbour; parse reads the hash back from the hex
 * text stored in a frame's sidecar.
 */
package app.evidence;

public final class DhashParser {
    private DhashParser() {
    }

    /** 64-bit difference hash of the w x h luma plane at the start of nv21. */
    public static long compute(byte[] nv21, int w, int h) {
        if (nv21 == null || w <= 0 || h <= 0 || nv21.length < w * h) return 0L;
        long[] sums = new long[9 * 8];
        int[] counts = new int[9 * 8];
        for (int y = 0; y < h; y++) {
            int cy = y * 8 / h;
            for (int x = 0; x < w; x++) {
                int cell = cy * 9 + x * 9 / w;
                sums[cell] += nv21[y * w + x] & 0xFF;
                counts[cell]++;
            }
        }
        long hash = 0L;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                int left = row * 9 + col;
                // cells are compared by mean, so cells of unequal size compare fairly
                long l = counts[left] == 0 ? 0 : sums[left] / counts[left];
                long r = counts[left + 1] == 0 ? 0 : sums[left + 1] / counts[left + 1];
                hash = (hash << 1) | (l < r ? 1L : 0L);
            }
        }
        return hash;
    }

    /** The hash written by Long.toHexString, or null when the text is empty or not hex. */
    public static Long parse(String hex) {
        if (hex == null || hex.isEmpty() || hex.length() > 16) return null;
        try {
            return Long.parseUnsignedLong(hex, 16);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
