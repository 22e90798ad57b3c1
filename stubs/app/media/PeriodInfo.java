/*
 * Stands for media3's Timeline.Period: where the period starts within its window.
 */
package app.media;

public final class PeriodInfo {
    public long positionInWindow;
}
