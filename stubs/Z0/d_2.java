/*
 * Stands for the incoming-call handler of Flutter's MethodChannel (minified Z0.d_2): G_3 is the
 * channel (b7.r_2). Each call from Dart goes to the app's handler with an
 * app.call.ChannelResultHandler of kind 2 as its result, which encodes the answer with the
 * channel's codec and hands it to the reply; a handler that throws is answered with an "error"
 * envelope.
 */
package Z0;

import android.util.Log;

import app.call.ChannelResultHandler;
import flutter.MethodCall;
import flutter.MethodCallHandler;

public final class d_2 {
    public final Object G_3;
    public final MethodCallHandler handler;

    public d_2(b7.r_2 channel, MethodCallHandler handler) {
        this.G_3 = channel;
        this.handler = handler;
    }

    public void onMessage(MethodCall call, S6.f_2 reply) {
        b7.r_2 channel = (b7.r_2) G_3;
        try {
            handler.onMethodCall(call, new ChannelResultHandler(2, this, reply));
        } catch (RuntimeException e) {
            Log.e("MethodChannel#" + channel.name, "Failed to handle method call " + call.method, e);
            reply.a(channel.c.d("error", e.getMessage(), Log.getStackTraceString(e)));
        }
    }
}
