/*
 * The ring of phone numbers heard in the last minute of call speech (PiiDetector.recentPhones, per side):
 * matchesRing tells whether a number read by the camera is one of them, allowing up to two misread digits.
 */
package app.pii;

import android.os.SystemClock;

public final class TelecomRingManager {
    private TelecomRingManager() {
    }

    public static boolean matchesRing(String candidate) {
        long now = SystemClock.elapsedRealtime();
        return PiiDetector.matchRecentPhone(now, "HOST", candidate) != null
                || PiiDetector.matchRecentPhone(now, "USER", candidate) != null;
    }
}
