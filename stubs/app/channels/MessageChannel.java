/*
 * Stands for Flutter's BinaryMessenger as pigeon code uses it: send hands one message on a named
 * channel to the engine stand-in (a call toward Dart with method "message") and gives the Dart
 * side's answer to the reply: its success value, [code, message, details] for an error, null when
 * Dart has no handler.
 */
package app.channels;

import flutter.FlutterEngine;

import java.util.Arrays;
import java.util.function.Consumer;

public final class MessageChannel {
    public final FlutterEngine engine;

    public MessageChannel(FlutterEngine engine) {
        this.engine = engine;
    }

    public void send(String channel, Object message, Consumer<Object> reply) {
        engine.sendToDart(channel, "message", message, new b7.q() {
            @Override
            public void success(Object value) {
                reply.accept(value);
            }

            @Override
            public void error(String code, String text, Object details) {
                reply.accept(Arrays.asList(code, text, details));
            }

            @Override
            public void notImplemented() {
                reply.accept(null);
            }
        });
    }
}
