/*
 * Stands for media3's AudioSink.AudioTrackConfig: the format of an audio track that was set up or
 * released.
 */
package app.audio;

public final class AudioEventInfo {
    public final int encoding;
    public final int sampleRate;
    public final int channelConfig;
    public final int bufferSize;

    public AudioEventInfo(int encoding, int sampleRate, int channelConfig, int bufferSize) {
        this.encoding = encoding;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.bufferSize = bufferSize;
    }
}
