/*
 * Invokes a Dart method on a channel from the main thread (TelecomRingManager posts it there).
 * The reply goes to a ChannelResultHandler that runs the fallback on error or notImplemented; a
 * call that throws runs the fallback at once.
 */
package app.common;

import android.util.Log;

import java.util.Map;

import app.call.ChannelResultHandler;
import kotlin.jvm.functions.Function0;

public final class MainThreadRunnable implements Runnable {
    public final b7.r_2 channel;
    public final String method;
    public final Map args;
    public final Function0 fallback;
    public final int kind;

    public MainThreadRunnable(b7.r_2 channel, String method, Map args, Function0 fallback, int kind) {
        this.channel = channel;
        this.method = method;
        this.args = args;
        this.fallback = fallback;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            channel.invokeMethod(method, args, new ChannelResultHandler(method, fallback));
        } catch (Throwable e) {
            Log.w("TelecomRingManager", "invokeMethod(" + method + ") failed: " + e + " — using fallback");
            if (fallback != null) {
                fallback.invoke();
            }
        }
    }
}
