/*
 * API 27+ lock-screen calls for the call screen: show over the keyguard and turn the screen on.
 */
package lockscreen;

import android.app.Activity;

public final class LockScreenCompat {
    public static void setShowWhenLocked(Activity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void setTurnScreenOn(Activity activity) {
        activity.setTurnScreenOn(true);
    }
}
