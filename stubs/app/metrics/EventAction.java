/*
 * Stands for the media3 analytics event lambdas (ListenerSet.Event): kind 22 = onAudioDisabled,
 * kind 32 = onAudioTrackReleased with the track config in arg.
 */
package app.metrics;

public final class EventAction {
    private final int kind;
    private final Object arg;

    public EventAction(int kind) {
        this(kind, null);
    }

    public EventAction(int kind, Object arg) {
        this.kind = kind;
        this.arg = arg;
    }

    public void invoke(AnalyticsCollector.Listener listener, Object eventTime) {
        if (kind == 22) {
            listener.onAudioDisabled(eventTime);
        } else if (kind == 32) {
            listener.onAudioTrackReleased(eventTime, arg);
        }
    }
}
