/*
 * Stops the flutter_foreground_task service after the app's task is swiped away, but only when the
 * user's stop-on-swipe switch is on. onSwipe reads the switch and picks a stop time: now, or 90 s
 * later while inCall is set. It stores that time under stop_at in the swipe_exit preferences and
 * hands it to scheduleStop, which turns the absolute time into a delay and posts a ServiceStopTask
 * on the main-thread handler. All state is static, so a process has at most one pending stop.
 * stopForegroundTask tears down the plugin's stored state and stops its service.
 */
package app.call;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.ranges.RangesKt;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pravera.flutter_foreground_task.service.ForegroundService;

public abstract class SwipeExitManager {
    public static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set outside this class; read once per swipe to choose between an immediate stop and a 90 s
     * delay.
     */
    public static volatile boolean inCall;
    /**
     * Never cleared in this class, so only the first swipe in a process is acted on.
     */
    public static boolean swipeScheduled;
    /**
     * Last task posted by scheduleStop, kept so that a new schedule can cancel it and only one
     * stop stays pending.
     */
    public static ServiceStopTask pendingStop;

    public static void onSwipe(ContextWrapper context) {
        if (swipeScheduled) {
            return;
        }
        // Set before the switch is read, so a swipe with the switch off also causes later swipes
        // to be ignored.
        swipeScheduled = true;
        Context applicationContext = context.getApplicationContext();
        if (isStopOnSwipeEnabled(applicationContext)) {
            boolean nowInCall = inCall;
            // during a call the service is kept for another 90 s
            long delay = 0;
            if (nowInCall) {
                delay = 90000;
            }
            long stopAt = System.currentTimeMillis() + delay;
            try {
                // commit writes synchronously, so the deadline is stored before the stop is
                // posted; if the write throws, the stop is still scheduled.
                applicationContext.getSharedPreferences("swipe_exit", 0).edit().putLong("stop_at", stopAt).commit();
            } catch (Throwable e) {
                ResultKt.createFailure(e);
            }
            scheduleStop(applicationContext, stopAt, nowInCall ? "swipe_in_call" : "swipe");
            return;
        }
        Log.i("SwipeExit", "swipe: switch is off, service left as it is");
    }

    /**
     * stopAt is an absolute wall-clock time, so the delay is recomputed from the current time: a
     * stopAt 5 s in the past posts with no delay, while one 60 s ahead waits 60 s.
     */
    public static void scheduleStop(Context context, long stopAt, String reason) {
        ServiceStopTask previous = pendingStop;
        Handler mainHandler = handler;
        if (previous != null) {
            mainHandler.removeCallbacks(previous);
        }
        // delay is kept between 0 and 90 s
        long delayMs = RangesKt.coerceIn(stopAt - System.currentTimeMillis(), 0L, 90000L);
        // Integer division floors the logged value, so 89999 ms is logged as 89 s.
        Log.i("SwipeExit", reason + ": service stops in " + (delayMs / 1000) + " s");
        ServiceStopTask task = new ServiceStopTask(1, context, reason);
        pendingStop = task;
        mainHandler.postDelayed(task, delayMs);
    }

    public static boolean isStopOnSwipeEnabled(Context context) {
        Object result;
        try {
            // The key carries the flutter. prefix used by Flutter's shared_preferences plugin, and
            // a missing value reads as false, so the switch stays off until the Dart side sets it.
            result = Boolean.valueOf(context.getSharedPreferences("FlutterSharedPreferences", 0).getBoolean("flutter.stop_fgs_on_swipe", false));
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        // a failed read counts as switched off
        if (result instanceof Result.Failure) {
            result = Boolean.FALSE;
        }
        return (Boolean) result;
    }

    /**
     * Records the api_stop action in the plugin's status preferences, empties its service-type,
     * notification and task option preferences, then asks Android to stop ForegroundService. The
     * result is stopService's answer, true when a running service was found, and any exception
     * yields false.
     */
    public static boolean stopForegroundTask(Context context) {
        try {
            Context applicationContext = context.getApplicationContext();
            SharedPreferences.Editor statusEditor = applicationContext.getSharedPreferences("com.pravera.flutter_foreground_task.prefs.FOREGROUND_SERVICE_STATUS", 0).edit();
            statusEditor.putString("foregroundServiceAction", "com.pravera.flutter_foreground_task.action.api_stop");
            statusEditor.commit();
            SharedPreferences.Editor typesEditor = applicationContext.getSharedPreferences("com.pravera.flutter_foreground_task.prefs.FOREGROUND_SERVICE_TYPES", 0).edit();
            typesEditor.clear();
            typesEditor.commit();
            SharedPreferences.Editor notificationEditor = applicationContext.getSharedPreferences("com.pravera.flutter_foreground_task.prefs.NOTIFICATION_OPTIONS", 0).edit();
            notificationEditor.clear();
            notificationEditor.commit();
            SharedPreferences.Editor taskEditor = applicationContext.getSharedPreferences("com.pravera.flutter_foreground_task.prefs.FOREGROUND_TASK_OPTIONS", 0).edit();
            taskEditor.clear();
            taskEditor.commit();
            SharedPreferences.Editor repeatTaskEditor = applicationContext.getSharedPreferences("com.pravera.flutter_foreground_task.prefs.FOREGROUND_TASK_OPTIONS", 0).edit();
            repeatTaskEditor.clear();
            repeatTaskEditor.commit();
            SharedPreferences.Editor repeatNotificationEditor = applicationContext.getSharedPreferences("com.pravera.flutter_foreground_task.prefs.NOTIFICATION_OPTIONS", 0).edit();
            repeatNotificationEditor.clear();
            repeatNotificationEditor.commit();
            return applicationContext.stopService(new Intent(applicationContext, ForegroundService.class));
        } catch (Throwable e) {
            return false;
        }
    }
}
