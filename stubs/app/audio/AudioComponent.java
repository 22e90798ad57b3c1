/*
 * Stands for media3's MediaCodecAudioRenderer as its audio-sink listener sees it: the renderer's
 * event dispatcher.
 */
package app.audio;

import app.events.EventDispatcher;

public final class AudioComponent {
    public final EventDispatcher eventDispatcher;

    public AudioComponent(EventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }
}
