/*
 * The ring of phone numbers heard in the last minute of call speech (PiiDetector.recentPhones, per side):
 * matches tells whether a number read by the camera is one of them, allowing up to two misread digits.
 */
package app.pii;

import android.os.SystemClock;

public final class RecentPhoneRing {
    private RecentPhoneRing() {
    }

    public static boolean matches(String candidate) {
        long now = SystemClock.elapsedRealtime();
        return PiiDetector.matchRecentPhone(now, "HOST", candidate) != null
                || PiiDetector.matchRecentPhone(now, "USER", candidate) != null;
    }
}
