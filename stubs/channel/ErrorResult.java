/*
 * Stands for Flutter's EventChannel.EventSink under the name CallRouteWatchHandler uses: success
 * sends one event of the stream to the Dart listener.
 */
package channel;

public interface ErrorResult {
    void success(Object event);
}
