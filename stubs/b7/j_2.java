/*
 * Stands for Flutter's EventChannel (minified b7.j_2): a(handler) sets the stream handler. When
 * the Dart side listens, the handler gets a sink whose events go to the messenger's record of
 * what the app sends toward Dart (method "event").
 */
package b7;

import flutter.FlutterEngine;

public class j_2 {
    /** Stands for EventChannel.StreamHandler. */
    public interface StreamHandler {
        void onListen(Object arguments, channel.EventSink events);

        void onCancel(Object arguments);
    }

    public final FlutterEngine messenger;
    public final String name;
    public StreamHandler handler;

    public j_2(FlutterEngine messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** setStreamHandler; null removes it. */
    public void a(StreamHandler handler) {
        this.handler = handler;
        messenger.setMessageHandler(name, handler == null ? null : this);
    }

    /** Called for the Dart side's listen: the events sent to the sink reach Dart. */
    public void listen(Object arguments) {
        handler.onListen(arguments, event -> messenger.sendToDart(name, "event", event, null));
    }

    public void cancel(Object arguments) {
        handler.onCancel(arguments);
    }
}
