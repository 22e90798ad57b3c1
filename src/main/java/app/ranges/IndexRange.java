/*
 * A range of indices [start, endExclusive), as Kotlin's "start until end" gives.
 */
package app.ranges;

public final class IndexRange {
    public final int start;
    public final int endExclusive;

    public IndexRange(int start, int endExclusive) {
        this.start = start;
        this.endExclusive = endExclusive;
    }
}
