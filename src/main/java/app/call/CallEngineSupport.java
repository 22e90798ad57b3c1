/*
 * Set-up of the incoming-call ringer before its ringtone is resolved (the ringtone pre-warm, the
 * default kind of StartupTask): setUp creates the incoming-call notification channel, so the
 * first ring's notification does not wait for it; configure drops a half-written ringtone import
 * (ringtones/custom_ringtone.tmp) left by an interrupted import.
 */
package app.call;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.io.File;

public final class CallEngineSupport {
    public static void setUp(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(call.CallNotifications.CHANNEL_ID, "Incoming calls", NotificationManager.IMPORTANCE_HIGH));
            }
        }
    }

    public static void configure(Context context) {
        File partial = new File(new File(context.getFilesDir(), "ringtones"), "custom_ringtone.tmp");
        if (partial.exists() && !partial.delete()) {
            partial.deleteOnExit();
        }
    }
}
