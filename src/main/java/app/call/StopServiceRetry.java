/*
 * Stops the ringer service of a call. The ringer may not be ringing for the call yet when this is
 * asked (its start races the request), so a try that finds another or no call ringing posts a
 * DelayedTask that tries again 300 ms later while attempts are left. The outcome goes to the
 * callback and answers the channel result: true when the ringer was stopped.
 */
package app.call;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import renvevex.com.android.IncomingCallRingerService;

public final class StopServiceRetry {
    public final Handler handler = new Handler(Looper.getMainLooper());

    public void execute(Context context, String callId, ServiceStopCallback callback, ChannelResultHandler result, int attemptsLeft) {
        boolean stopped = callId.equals(IncomingCallRingerService.currentCallId);
        if (stopped) {
            GpuSupport.stop(true);
        } else if (attemptsLeft > 0) {
            handler.postDelayed(new DelayedTask(this, context, callId, callback, result, attemptsLeft), 300L);
            return;
        }
        Log.i("IncomingCallRinger", "stop ringer callId=" + callId + " stopped=" + stopped);
        if (callback != null) {
            callback.onServiceStop(callId, stopped);
        }
        if (result != null) {
            result.success(stopped);
        }
    }
}
