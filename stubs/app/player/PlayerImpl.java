/*
 * Stands for media3's ExoPlayerImpl as its playback-info update (TaskDispatcher kind 6) sees it:
 * pending acks and discontinuity, masking index and position, the playlist's source holders, a
 * reused period and updatePlaybackInfo, which stores the new info and tells the listeners of a
 * timeline change and of a position discontinuity.
 */
package app.player;

import app.media.MediaTimeline;
import app.media.PeriodInfo;
import app.metrics.AnalyticsCollector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PlayerImpl {
    /** Player.Listener, the two callbacks updatePlaybackInfo makes. */
    public interface Listener {
        default void onTimelineChanged(MediaTimeline timeline, int reason) {
        }

        default void onPositionDiscontinuity(int reason, long windowPositionMs) {
        }
    }

    public int pendingOperationAcks;
    public int pendingDiscontinuityReason;
    public boolean pendingDiscontinuity;
    public PlaybackInfo playbackInfo;
    public int maskingWindowIndex;
    public long maskingPositionMs;
    public final List<SourceHolder> sourceHolders = new ArrayList<>();
    public final PeriodInfo period = new PeriodInfo();
    public final AnalyticsCollector analytics = new AnalyticsCollector();
    public final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public PlayerImpl(PlaybackInfo playbackInfo) {
        this.playbackInfo = playbackInfo;
    }

    public void updatePlaybackInfo(PlaybackInfo info, int timelineChangeReason, boolean positionDiscontinuity,
            int discontinuityReason, long discontinuityWindowStartPositionMs, int oldMaskingWindowIndex) {
        PlaybackInfo previous = playbackInfo;
        playbackInfo = info;
        boolean timelineChanged = !previous.timeline.periodPositions.equals(info.timeline.periodPositions);
        for (Listener listener : listeners) {
            if (timelineChanged) {
                listener.onTimelineChanged(info.timeline, timelineChangeReason);
            }
            if (positionDiscontinuity) {
                listener.onPositionDiscontinuity(discontinuityReason, discontinuityWindowStartPositionMs);
            }
        }
    }
}
