/*
 * Counters of one call's captured media (frames, bytes, elapsed ms) and the signal link the call-end
 * message goes out on. PiiTaskRunner's default kind reads them when the call ends.
 */
package app.metrics;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class CallMetrics {
    /** A signalling link: connected while messages can be sent on it. */
    public abstract static class Signal {
        public volatile boolean connected;

        public abstract void send(String message);
    }

    public final Signal signal;
    public final AtomicInteger frameCount = new AtomicInteger();
    public final AtomicLong byteCount = new AtomicLong();
    public final AtomicLong elapsedMs = new AtomicLong();

    public CallMetrics(Signal signal) {
        this.signal = signal;
    }
}
