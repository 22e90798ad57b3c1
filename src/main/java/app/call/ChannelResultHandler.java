/*
 * Receives the outcome of a method-channel call through success, error and notImplemented, and
 * reacts according to kind. Kind 0 logs the method name held in argument and runs the fallback
 * held in callback on error or notImplemented, while success needs no action. Kind 1 copies
 * argument into the callback's d field on success and only logs errors. Other kinds hand the
 * reply, the error, or null for notImplemented to the argument object.
 */
package app.call;

import android.util.Log;

import kotlin.jvm.functions.Function0;

// kind 0: Dart call result with fallback, 1: restoration data, other: encoded reply
public final class ChannelResultHandler implements b7.q {
    public final int kind;
    public final Object callback;
    public final Object argument;

    private void clearState() {
    }

    private void ignoreResult(Object value) {
    }

    /**
     * The fallback may be null, in which case a failed call is only logged.
     */
    public ChannelResultHandler(String method, Function0 fallback) {
        this.kind = 0;
        this.argument = method;
        this.callback = fallback;
    }

    /**
     * kind decides how callback and argument are cast later, so the two must match it: kind 1, for
     * example, expects callback to be a C2.e_2 and argument a byte array.
     */
    public ChannelResultHandler(int kind, Object callback, Object argument) {
        this.kind = kind;
        this.callback = callback;
        this.argument = argument;
    }

    @Override
    public final void error(String code, String message, Object details) {
        switch (this.kind) {
            case 0:
                Log.w("TelecomRingManager", "invokeMethod(" + ((String) this.argument) + ") error=" + code + " msg=" + message + " — using fallback");
                Function0 fallback = (Function0) this.callback;
                if (fallback != null) {
                    fallback.invoke();
                    break;
                }
                break;
            case 1:
                Log.e("RestorationChannel", "Error " + code + " while sending restoration data to framework: " + message);
                break;
            default:
                ((S6.f_2) this.argument).a(((b7.r_2) ((Z0.d_2) this.callback).G_3).c.d(code, message, details));
                break;
        }
    }

    @Override
    public final void notImplemented() {
        int kind = this.kind;
        Object argument = this.argument;
        switch (kind) {
            case 0:
                Log.w("TelecomRingManager", "invokeMethod(" + ((String) argument) + ") notImplemented — using fallback");
                Function0 fallback = (Function0) this.callback;
                if (fallback != null) {
                    fallback.invoke();
                    break;
                }
                break;
            case 1:
                // Kind 1 ignores notImplemented without logging.
                break;
            default:
                ((S6.f_2) argument).a(null);
                break;
        }
    }

    @Override
    public final void success(Object result) {
        int kind = this.kind;
        Object argument = this.argument;
        switch (kind) {
            case 0:
                break;
            case 1:
                ((C2.e_2) this.callback).d = (byte[]) argument;
                break;
            default:
                ((S6.f_2) argument).a(((b7.r_2) ((Z0.d_2) this.callback).G_3).c.b(result));
                break;
        }
    }
}
