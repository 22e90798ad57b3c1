/*
 * The Telecom connection of one incoming call. PeppyConnectionService creates it, registers it in
 * TelecomRingManager.connections under its callId and posts selfTerminate. activate starts the
 * ringer for the call. An answer stops the ringing, makes the call active and reports it through
 * TelecomRingManager.onAnswered; a reject reports onDeclined and releases the connection. release
 * (also used by TelecomRingManager for leaked calls) stops this call's ringing and notification,
 * drops the map entry and disconnects with the given cause.
 */
package app.call;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.util.Log;

import call.CallNotifications;
import renvevex.com.android.IncomingCallRingerService;
import timeout.TimeoutRunnable;

public class TelecomConnection extends Connection implements IncomingCallHandle {
    public final Context context;
    public final String callId;
    public final String callerName;
    public final String callType;
    public final String payloadJson;
    public long startedAtMs;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final TimeoutRunnable selfTerminate = new TimeoutRunnable(this);

    public TelecomConnection(Context context, String callId, String callerName, String callType, String payloadJson) {
        this.context = context;
        this.callId = callId;
        this.callerName = callerName;
        this.callType = callType;
        this.payloadJson = payloadJson;
        setAudioModeIsVoip(true);
    }

    /** Starts the ringer service for this call; the ringer shows the incoming-call notification. */
    public void activate() {
        Intent intent = new Intent(context, IncomingCallRingerService.class)
                .putExtra(IncomingCallRingerService.KEY, callId)
                .putExtra("callerName", callerName);
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Throwable e) {
            Log.w("TelecomConnection", "ringer start failed callId=" + callId + ": " + e);
        }
    }

    @Override
    public void onAnswer() {
        handler.removeCallbacks(selfTerminate);
        stopRinging();
        setActive();
        TelecomRingManager.onAnswered(callId, payloadJson, new AnswerCallback(context, callId));
    }

    @Override
    public void onReject() {
        TelecomRingManager.onDeclined(callId);
        release(new DisconnectCause(DisconnectCause.REJECTED));
    }

    @Override
    public void onDisconnect() {
        release(new DisconnectCause(DisconnectCause.LOCAL));
    }

    @Override
    public void release(DisconnectCause cause) {
        handler.removeCallbacks(selfTerminate);
        TelecomRingManager.connections.remove(callId, this);
        stopRinging();
        Log.i("TelecomConnection", "release callId=" + callId + " cause=" + cause.getCode());
        setDisconnected(cause);
        destroy();
    }

    /** Stops the ringer only while it rings for this call, and removes this call's notification. */
    private void stopRinging() {
        if (callId.equals(IncomingCallRingerService.currentCallId)) {
            GpuSupport.stop(true);
        }
        CallNotifications.cancel(context, callId);
    }
}
