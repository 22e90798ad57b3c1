/*
 * The incoming-call notification: a high-priority call notification whose full-screen and body
 * intents open MainActivity with "show", an Answer action opening it with "accept" and a Decline
 * action sending TelecomRingManager's decline broadcast. Each call has its own notification id,
 * so the ringer service can use the same notification as its foreground notification.
 */
package call;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;

import app.call.TelecomRingManager;
import renvevex.com.android.MainActivity;

/**
 * Builds, posts and cancels incoming-call notifications; every method is static and keyed only by
 * the call id.
 */
public final class CallNotifications {
    public static final String CHANNEL_ID = "incoming_calls";

    /**
     * The same call id always gives the same int, so showIncomingCall, cancel and the ringer's
     * startForeground all address one notification, e.g. "call" + "42" hashes to one fixed id.
     */
    public static int id(String callId) {
        return ("call" + callId).hashCode();
    }

    public static void showIncomingCall(Context context, String callId, String callerName) {
        // getSystemService can return null, and then nothing is posted and no error is raised.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.notify(id(callId), build(context, callId, callerName));
        }
    }

    public static void cancel(Context context, String callId) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            // Removes the notification posted under the same id, including one posted by the
            // ringer service as its foreground notification.
            manager.cancel(id(callId));
        }
    }

    public static Notification build(Context context, String callId, String callerName) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // On API 26+ the channel is created on every build; creating an existing channel again
            // keeps the importance it already has.
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Incoming calls", NotificationManager.IMPORTANCE_HIGH));
            }
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            // Before API 26 there are no channels, so PRIORITY_MAX on the builder takes the place
            // of IMPORTANCE_HIGH.
            builder = new Notification.Builder(context).setPriority(Notification.PRIORITY_MAX);
        }
        // The one "show" intent serves both the body tap and the full-screen launch, so both open
        // the call screen the same way.
        PendingIntent show = openCall(context, callId, "show");
        Icon icon = Icon.createWithResource(context, android.R.drawable.sym_call_incoming);
        return builder.setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(callerName)
                .setContentText("Incoming call")
                .setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true)
                .setContentIntent(show)
                .setFullScreenIntent(show, true)
                .addAction(new Notification.Action.Builder(icon, "Decline", TelecomRingManager.INSTANCE.createDeclinePendingIntent(context, callId)).build())
                .addAction(new Notification.Action.Builder(icon, "Answer", openCall(context, callId, "accept")).build())
                .build();
    }

    /** MainActivity with the pendingCallAction and callId extras that handleCallIntent reads. */
    private static PendingIntent openCall(Context context, String callId, String action) {
        // NEW_TASK lets a non-activity context start the activity, and SINGLE_TOP hands the intent
        // to an instance already on top instead of stacking a new one.
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra("pendingCallAction", action)
                .putExtra("callId", callId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Intents that differ only in extras count as the same PendingIntent, so the request code
        // mixes in action and call id; "show42" and "accept42" give different codes and
        // FLAG_UPDATE_CURRENT cannot overwrite one with the other.
        return PendingIntent.getActivity(context, (action + callId).hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
