/*
 * A user's ask held while waiting for the host's answer: the call, the time of the ask and the
 * (time, Detection) pair that goes to the call rule when it is released.
 */
package app.pii;

import kotlin.Pair;

public final class HeldAsk {
    public final String callId;
    public final long timeMs;
    public final Pair entry;

    public HeldAsk(String callId, long timeMs, Pair entry) {
        this.callId = callId;
        this.timeMs = timeMs;
        this.entry = entry;
    }
}
