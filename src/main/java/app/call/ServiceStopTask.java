/*
 * Runs one of two jobs chosen by kind, using the context and a tag string. Kind 0 calls
 * GpuSupport.restartRinging with the tag as the call id. Any other kind first clears
 * SwipeExitManager.pendingStop. If a "stop_at" entry exists in the "swipe_exit" preferences, it
 * removes the entry. It then either stops the foreground task and TaskWatchService, or, when the
 * stop-on-swipe switch is off, only logs that the service was left running. Failures while reading
 * or editing preferences and while stopping the service are caught and dropped.
 */
package app.call;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import kotlin.Result;
import kotlin.ResultKt;

import renvevex.com.android.TaskWatchService;

public final class ServiceStopTask implements Runnable {
    public final int kind;
    public final Context context;
    public final String tag;

    public ServiceStopTask(int kind, Context context, String tag) {
        this.kind = kind;
        this.context = context;
        this.tag = tag;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Object hasStopAt;
        int i = this.kind;
        Context context = this.context;
        String tag = this.tag;
        switch (i) {
            case 0:
                GpuSupport.restartRinging(context, tag, true);
                return;
            default:
                // pendingStop is cleared first, so this task counts as consumed even when it
                // returns early below.
                SwipeExitManager.pendingStop = null;
                try {
                    hasStopAt = Boolean.valueOf(context.getSharedPreferences("swipe_exit", 0).contains("stop_at"));
                } catch (Throwable th) {
                    hasStopAt = ResultKt.createFailure(th);
                }
                // A failed read counts as no pending stop.
                if (!((Boolean) (hasStopAt instanceof Result.Failure ? Boolean.FALSE : hasStopAt)).booleanValue()) {
                    return;
                }
                try {
                    // The marker is removed before the switch is checked, so it is used up whether
                    // or not the service is stopped.
                    context.getSharedPreferences("swipe_exit", 0).edit().remove("stop_at").apply();
                } catch (Throwable th2) {
                    ResultKt.createFailure(th2);
                }
                if (SwipeExitManager.isStopOnSwipeEnabled(context)) {
                    // The tag prefixes the log line; for the tag X it reads "X: service
                    // stopped=true" or "X: service stopped=false".
                    Log.i("SwipeExit", tag + ": service stopped=" + SwipeExitManager.stopForegroundTask(context));
                    try {
                        context.stopService(new Intent(context, TaskWatchService.class));
                        return;
                    } catch (Throwable th3) {
                        ResultKt.createFailure(th3);
                        return;
                    }
                }
                Log.i("SwipeExit", tag.concat(": switch is off now, service left as it is"));
                return;
        }
    }
}
