/*
 * Stands for Flutter's MethodChannel (minified b7.r_2): a named channel on the engine's messenger,
 * with c its codec. invokeMethod (also reachable as send and a, the names other files call it by)
 * sends a call toward Dart; setMethodCallHandler routes calls from Dart to the handler.
 */
package b7;

import flutter.FlutterEngine;
import flutter.MethodCallHandler;
import flutter.StandardMethodCodec;

public class r_2 implements app.channel.FlutterChannel {
    public final FlutterEngine messenger;
    public final String name;
    public final StandardMethodCodec c;

    public r_2(FlutterEngine messenger, String name) {
        this.messenger = messenger;
        this.name = name;
        this.c = messenger.codec;
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    /** result may be null when the caller does not want the answer. */
    public void invokeMethod(String method, Object arguments, q result) {
        messenger.sendToDart(name, method, arguments, result);
    }

    @Override
    public void send(String method, Object arguments, q result) {
        invokeMethod(method, arguments, result);
    }

    public void a(String method, Object arguments, q result) {
        invokeMethod(method, arguments, result);
    }

    /** A null handler removes the channel's handler, as the app does on destroy. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new Z0.d_2(this, handler));
    }
}
