/*
 * Stands for media3's MediaMetricsListener: the platform playback session its metrics go to.
 */
package app.metrics;

import android.media.metrics.PlaybackSession;

public final class MetricsListener {
    public final PlaybackSession session;

    public MetricsListener(PlaybackSession session) {
        this.session = session;
    }
}
