/*
 * Per-call state of PiiDetector's call rule, keyed by call id, with the clock it is measured on
 * (elapsedRealtime) and the idle time after which a call's entry is dropped. The store is its own
 * lock.
 */
package app.rules;

import android.os.SystemClock;

import java.util.HashMap;

import kotlin.jvm.functions.Function0;

public final class CallRuleStore {
    public final Function0<Long> clock = SystemClock::elapsedRealtime;
    public final HashMap entries = new HashMap();
    /** An entry not touched for this long is dropped. */
    public final long ttlMs = 30 * 60 * 1000L;
}
