/*
 * Stands for the Flutter engine and its binary messenger, with no Dart code behind it: the Dart
 * side is played by whoever holds the engine (a run or a test). FlutterEngine.current is the last
 * engine made (one per FlutterActivity), so runs and tests can find the app's channels.
 *  - deliver(channel, method, arguments) plays a Dart call into the app and returns its Reply.
 *  - callsToDart records every call the app makes toward Dart (and every stream event, as method
 *    "event"), each logged under the tag "FlutterEngine"; a DartCall is answered with success,
 *    error or notImplemented, or left unanswered. dartSide, when set, sees each call as it arrives.
 *  - listen/cancel play Dart subscribing to an event channel.
 */
package flutter;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FlutterEngine {
    public static volatile FlutterEngine current;

    /** The Dart side's view of one call from the app; answering hands the answer to the app's result. */
    public static final class DartCall {
        public final String channel;
        public final String method;
        public final Object arguments;
        public final b7.q result;
        public volatile String answer;

        DartCall(String channel, String method, Object arguments, b7.q result) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
            this.result = result;
        }

        public void success(Object value) {
            answer = "success(" + value + ")";
            if (result != null) {
                result.success(value);
            }
        }

        public void error(String code, String message, Object details) {
            answer = "error(" + code + ", " + message + ")";
            if (result != null) {
                result.error(code, message, details);
            }
        }

        public void notImplemented() {
            answer = "notImplemented";
            if (result != null) {
                result.notImplemented();
            }
        }

        @Override
        public String toString() {
            return channel + " " + method + " " + arguments;
        }
    }

    /** What the Dart side does with each call as it arrives (for example answer it). */
    public interface DartSide {
        void onCall(DartCall call);
    }

    /** The app's answer to a delivered call; done turns true when it arrives. */
    public static final class Reply implements S6.f_2 {
        private final StandardMethodCodec codec;
        public volatile boolean done;
        public volatile boolean notImplemented;
        public volatile StandardMethodCodec.Envelope envelope;

        Reply(StandardMethodCodec codec) {
            this.codec = codec;
        }

        @Override
        public void a(ByteBuffer reply) {
            if (reply == null) {
                notImplemented = true;
            } else {
                envelope = codec.decodeEnvelope(reply);
            }
            done = true;
            Log.i("FlutterEngine", "reply from app: " + this);
        }

        /** The success value; null until done, or when the answer was an error or notImplemented. */
        public Object result() {
            return envelope != null ? envelope.result : null;
        }

        @Override
        public String toString() {
            return !done ? "(no reply yet)" : notImplemented ? "notImplemented" : envelope.toString();
        }
    }

    public final StandardMethodCodec codec = new StandardMethodCodec();
    public final Map<String, Object> handlers = new ConcurrentHashMap<>();
    public final List<DartCall> callsToDart = Collections.synchronizedList(new ArrayList<>());
    public volatile DartSide dartSide = defaultDartSide;
    /** The Dart side every new engine starts with (null: calls stay unanswered). */
    public static volatile DartSide defaultDartSide;
    public final C2.e_2 restorationChannel;
    /** How each plugin added to this engine detaches; destroy runs them, as Flutter's plugin registry does. */
    public final List<Runnable> plugins = new java.util.concurrent.CopyOnWriteArrayList<>();

    public FlutterEngine() {
        current = this;
        restorationChannel = new C2.e_2(this);
    }

    /** The host is destroyed: every plugin is detached. */
    public void destroy() {
        for (Runnable detach : plugins) {
            detach.run();
        }
        plugins.clear();
    }

    /** Registers a channel's incoming handler (Z0.d_2 or b7.j_2) under its name; null removes it. */
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** A call from the app toward Dart: recorded, logged and shown to dartSide. */
    public void sendToDart(String channel, String method, Object arguments, b7.q result) {
        DartCall call = new DartCall(channel, method, codec.copy(arguments), result);
        callsToDart.add(call);
        Log.i("FlutterEngine", "to Dart: " + call);
        DartSide side = dartSide;
        if (side != null) {
            side.onCall(call);
        }
    }

    /** The calls toward Dart so far on one channel and method. */
    public List<DartCall> callsToDart(String channel, String method) {
        ArrayList<DartCall> found = new ArrayList<>();
        synchronized (callsToDart) {
            for (DartCall call : callsToDart) {
                if (call.channel.equals(channel) && call.method.equals(method)) {
                    found.add(call);
                }
            }
        }
        return found;
    }

    /** Plays a Dart call into the app; with no method handler on the channel the reply is notImplemented. */
    public Reply deliver(String channel, String method, Object arguments) {
        Reply reply = new Reply(codec);
        Log.i("FlutterEngine", "from Dart: " + channel + " " + method + " " + arguments);
        Object handler = handlers.get(channel);
        if (handler instanceof Z0.d_2) {
            ((Z0.d_2) handler).onMessage(new MethodCall(method, codec.copy(arguments)), reply);
        } else {
            reply.a(null);
        }
        return reply;
    }

    /** Plays Dart listening to an event channel. */
    public void listen(String channel, Object arguments) {
        ((b7.j_2) handlers.get(channel)).listen(codec.copy(arguments));
    }

    public void cancel(String channel, Object arguments) {
        ((b7.j_2) handlers.get(channel)).cancel(codec.copy(arguments));
    }
}
