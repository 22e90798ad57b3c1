/*
 * Range helpers of the Kotlin standard library under the name the app uses: an index range
 * [from, to) and clamping of a value into [min, max].
 */
package app.evidence;

import app.ranges.IndexRange;
import kotlin.ranges.RangesKt;

public final class IntRangeFactory {
    private IntRangeFactory() {
    }

    /** The indices from, from + 1, ..., to - 1 (Kotlin's until). */
    public static IndexRange range(int from, int to) {
        return new IndexRange(from, to);
    }

    public static float clampFloat(float value, float min, float max) {
        return RangesKt.coerceIn(value, min, max);
    }

    public static int clampInt(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }
}
