/*
 * Stands for media3 ExoPlayerImpl's ComponentListener, the renderers' event listener: it hands
 * audio events to the player's analytics collector.
 */
package app.player;

import app.audio.AudioEventInfo;
import app.metrics.AnalyticsCollector;
import app.metrics.EventAction;
import app.source.MediaPeriodKey;

public final class PlayerListener {
    public final PlayerImpl player;

    public PlayerListener(PlayerImpl player) {
        this.player = player;
    }

    public void onAudioTrackReleased(AudioEventInfo info) {
        AnalyticsCollector collector = player.analytics;
        collector.sendEvent(collector.eventTime((MediaPeriodKey) collector.periodQueue.currentPeriod), 1032, new EventAction(32, info));
    }
}
