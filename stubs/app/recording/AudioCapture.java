/*
 * Stands for the record plugin's PCMReader: an AudioRecord (16-bit PCM, rate and channels from the
 * format) read one buffer at a time; read() gives the bytes read (none when the read gave nothing)
 * and keeps the peak level in amplitude (dBFS).
 */
package app.recording;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaFormat;

import java.util.Arrays;

public final class AudioCapture {
    public final AudioRecord audioRecord;
    private final byte[] buffer;
    public volatile double amplitude = -160;

    public AudioCapture(RecordConfig config, MediaFormat format) {
        int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int mask = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int minimum = AudioRecord.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT);
        if (minimum <= 0) {
            throw new IllegalStateException("Audio format is not supported: " + rate + " Hz");
        }
        audioRecord = new AudioRecord(config.audioSource, rate, mask, AudioFormat.ENCODING_PCM_16BIT, minimum * 2);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            throw new IllegalStateException("Unable to initialize AudioRecord");
        }
        buffer = new byte[minimum];
    }

    public byte[] read() {
        int count = audioRecord.read(buffer, 0, buffer.length);
        if (count <= 0) {
            return new byte[0];
        }
        int peak = 0;
        for (int i = 0; i + 1 < count; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8))));
        }
        amplitude = peak == 0 ? -160 : 20 * Math.log10(peak / 32768.0);
        return Arrays.copyOf(buffer, count);
    }

    public void release() {
        if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.stop();
        }
        audioRecord.release();
    }
}
