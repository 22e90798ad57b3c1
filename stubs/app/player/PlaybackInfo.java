/*
 * Stands for media3's PlaybackInfo: the timeline, the playing
 * period, its position and the position a seek or discontinuity asked for.
 */
package app.player;

import app.media.MediaTimeline;
import app.source.MediaPeriodKey;

public final class PlaybackInfo {
    public final MediaTimeline timeline;
    public final MediaPeriodKey periodId;
    public final long position;
    public final long requestedPosition;

    public PlaybackInfo(MediaTimeline timeline, MediaPeriodKey periodId, long position, long requestedPosition) {
        this.timeline = timeline;
        this.periodId = periodId;
        this.position = position;
        this.requestedPosition = requestedPosition;
    }
}
