/*
 * Stands for the media3 EventDispatcher lambdas posted to the listener's thread: kind 9 tells the
 * listener an audio track was released.
 */
package app.audio;

import app.events.EventDispatcher;

public final class AudioEventTask implements Runnable {
    private final EventDispatcher dispatcher;
    private final AudioEventInfo info;
    private final int kind;

    public AudioEventTask(EventDispatcher dispatcher, AudioEventInfo info, int kind) {
        this.dispatcher = dispatcher;
        this.info = info;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 9) {
            dispatcher.listener.onAudioTrackReleased(info);
        }
    }
}
