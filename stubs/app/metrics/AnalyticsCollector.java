/*
 * Stands for media3's DefaultAnalyticsCollector: eventTime stamps an event with the clock and a
 * period (periodQueue.currentPeriod is the playing one); sendEvent keeps the last time of each event
 * id and hands the event to every analytics listener.
 */
package app.metrics;

import android.os.SystemClock;

import app.source.MediaPeriodKey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AnalyticsCollector {
    /** AnalyticsListener, the callbacks EventAction makes. */
    public interface Listener {
        default void onAudioDisabled(Object eventTime) {
        }

        default void onAudioTrackReleased(Object eventTime, Object trackConfig) {
        }
    }

    /** MediaPeriodQueueTracker: the period now playing. */
    public static final class PeriodQueue {
        public Object currentPeriod;
    }

    /** AnalyticsListener.EventTime. */
    public static final class EventTime {
        public final long realtimeMs;
        public final MediaPeriodKey period;

        EventTime(long realtimeMs, MediaPeriodKey period) {
            this.realtimeMs = realtimeMs;
            this.period = period;
        }
    }

    public final PeriodQueue periodQueue = new PeriodQueue();
    public final Map<Integer, Object> eventTimes = new HashMap<>();
    public final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public EventTime eventTime(MediaPeriodKey period) {
        return new EventTime(SystemClock.elapsedRealtime(), period);
    }

    public void sendEvent(Object eventTime, int eventId, EventAction action) {
        eventTimes.put(eventId, eventTime);
        for (Listener listener : listeners) {
            action.invoke(listener, eventTime);
        }
    }
}
