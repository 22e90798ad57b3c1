/*
 * Stands for the record plugin's Format: create() gives the encoder for the config and the PCM
 * MediaFormat the capture must deliver (as a key/value pair).
 */
package app.encoding;

import android.media.AudioFormat;
import android.media.MediaFormat;

import app.encoder.AudioEncoder;
import app.plugin.RecordingSession;
import app.recording.RecordConfig;
import kotlin.Pair;

public final class EncoderFactory {
    private final boolean wav;

    public EncoderFactory(boolean wav) {
        this.wav = wav;
    }

    public Pair create(RecordConfig config, RecordingSession session) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/raw");
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, config.sampleRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, config.numChannels);
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
        return new Pair(new AudioEncoder(config, wav), format);
    }
}
