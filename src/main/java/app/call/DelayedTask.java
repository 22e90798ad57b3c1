/*
 * Runnable that, when run, calls back into StopServiceRetry or CallPart to carry on a retry. Kind
 * 0 comes from the StopServiceRetry constructor and calls StopServiceRetry.execute with the
 * context, callId, ServiceStopCallback and result. Kind 1 comes from the CallPart constructor and
 * calls CallPart.execute with the callId, SharePayload, text and result.
 */
package app.call;

import android.content.Context;

import app.chat.share.SharePayload;
import app.scan.CallPart;

public final class DelayedTask implements Runnable {
    public final int kind;
    public final Object target;
    /**
     * Holds a Context for kind 0 and a SharePayload for kind 1; data likewise holds a
     * ServiceStopCallback or a String.
     */
    public final Object context;
    public final String callId;
    public final Object data;
    public final ChannelResultHandler result;
    /**
     * Passed on minus one, so a task built with attempt 3 calls execute with 2.
     */
    public final int attempt;

    public DelayedTask(StopServiceRetry stopServiceRetry, Context context, String callId, ServiceStopCallback serviceStopCallback, ChannelResultHandler channelResultHandler, int attempt) {
        this.kind = 0;
        this.target = stopServiceRetry;
        this.context = context;
        this.callId = callId;
        this.data = serviceStopCallback;
        this.result = channelResultHandler;
        this.attempt = attempt;
    }

    public DelayedTask(CallPart callPart, String callId, SharePayload payload, String text, ChannelResultHandler channelResultHandler, int attempt) {
        this.kind = 1;
        this.target = callPart;
        this.callId = callId;
        this.context = payload;
        this.data = text;
        this.result = channelResultHandler;
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        // runs the next attempt with one attempt fewer
        switch (kind) {
            case 0: {
                StopServiceRetry stopServiceRetry = (StopServiceRetry) target;
                Context context = (Context) this.context;
                ServiceStopCallback serviceStopCallback = (ServiceStopCallback) data;
                int remaining = this.attempt - 1;
                stopServiceRetry.execute(context, callId, serviceStopCallback, result, remaining);
                return;
            }
            // Every kind other than 0 takes this branch, and only the CallPart constructor
            // produces such a kind.
            default: {
                CallPart callPart = (CallPart) target;
                SharePayload payload = (SharePayload) this.context;
                String text = (String) data;
                int remaining = this.attempt - 1;
                callPart.execute(callId, payload, text, result, remaining);
                return;
            }
        }
    }
}
