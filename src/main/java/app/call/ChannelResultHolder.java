/*
 * The stream handler of an event channel: it holds the Dart listener's sink while one listens, so
 * events (PiiTaskRunner kind 6) can be delivered to it.
 */
package app.call;

import channel.EventSink;

public class ChannelResultHolder implements b7.j_2.StreamHandler {
    public volatile EventSink sink;

    @Override
    public void onListen(Object arguments, EventSink sink) {
        this.sink = sink;
    }

    @Override
    public void onCancel(Object arguments) {
        this.sink = null;
    }
}
