/*
 * Boolean flags read through a no-argument function, by kind. Kind 7 is PiiDetector's swap gate:
 * true while call speech is being screened (a line in the last 30 s), when the speech model must
 * not change under a running call.
 */
package app.flags;

import app.pii.PiiDetector;

import android.os.SystemClock;


import kotlin.Pair;
import kotlin.jvm.functions.Function0;

public final class FlagSupplier implements Function0<Boolean> {
    private final int kind;

    public FlagSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public Boolean invoke() {
        switch (kind) {
            case 7: {
                long now = SystemClock.elapsedRealtime();
                synchronized (PiiDetector.sttHistory) {
                    for (Object lines : PiiDetector.sttHistory.values()) {
                        for (Object line : (Iterable) lines) {
                            if (now - ((Number) ((Pair) line).getFirst()).longValue() <= 30000L) return true;
                        }
                    }
                }
                return false;
            }
            default:
                throw new IllegalStateException("unknown flag kind " + kind);
        }
    }
}
