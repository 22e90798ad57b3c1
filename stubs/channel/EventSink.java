/*
 * Stands for Flutter's EventChannel.EventSink: success
 * sends one event of the stream to the Dart listener.
 */
package channel;

public interface EventSink {
    void success(Object event);
}
