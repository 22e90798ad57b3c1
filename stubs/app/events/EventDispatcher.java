/*
 * Stands for media3's AudioRendererEventListener.EventDispatcher: the handler of the listener's
 * thread and the listener; with no handler, events are dropped.
 */
package app.events;

import android.os.Handler;

import app.player.PlayerListener;

public final class EventDispatcher {
    public final Handler handler;
    public final PlayerListener listener;

    public EventDispatcher(Handler handler, PlayerListener listener) {
        this.handler = handler;
        this.listener = listener;
    }
}
