/*
 * Person segmentation of one frame on a 256x256 grid of the upright frame: a class label per cell (0 background,
 * 1 hair, 2 body skin, 3 face skin, 4 clothes, 5 other), the background cells that are excluded from "free"
 * (background reached from the frame border; computed on first use), the cell margin for the skin-near check,
 * and the person score (the share of non-background cells).
 */
package app.pii;

import kotlin.Lazy;

public final class MaskResult {
    public final byte[] labels;
    public final Lazy<boolean[]> excluded;
    public final int margin;
    public final float score;

    public MaskResult(byte[] labels, Lazy<boolean[]> excluded, int margin, float score) {
        this.labels = labels;
        this.excluded = excluded;
        this.margin = margin;
        this.score = score;
    }
}
