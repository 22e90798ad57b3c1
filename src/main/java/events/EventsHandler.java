/*
 * The call screen's event stream: a ChannelResultHolder set as its event channel's stream handler.
 * release detaches it and drops the sink.
 */
package events;

import app.call.ChannelResultHolder;

public final class EventsHandler extends ChannelResultHolder {
    public b7.j_2 channel;

    public EventsHandler(b7.j_2 channel) {
        this.channel = channel;
        channel.a(this);
    }

    public void release() {
        if (channel != null) {
            channel.a(null);
        }
        channel = null;
        sink = null;
    }
}
