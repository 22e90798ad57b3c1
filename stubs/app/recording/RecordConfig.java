/*
 * Stands for the record plugin's RecordConfig: output path, encoder name ("pcm16bits" or "wav" in
 * this stand-in), sample rate, channel count and audio source.
 */
package app.recording;

public final class RecordConfig {
    public final String path;
    public final String encoder;
    public final int sampleRate;
    public final int numChannels;
    public int audioSource = 1;

    public RecordConfig(String path, String encoder, int sampleRate, int numChannels) {
        this.path = path;
        this.encoder = encoder;
        this.sampleRate = sampleRate;
        this.numChannels = numChannels;
    }
}
