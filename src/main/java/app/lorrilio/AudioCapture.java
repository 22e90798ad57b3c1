/*
 * The microphone capture of one call: 16 kHz mono 16-bit PCM from AudioRecord (voice
 * communication source). state.superseded is set once a newer call has taken the microphone over.
 */
package app.lorrilio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public final class AudioCapture {
    public static final class State {
        public volatile boolean superseded;
    }

    public final State state = new State();
    public AudioRecord record;
    public volatile boolean running;

    // Opens and starts the microphone; a capture that cannot open reads nothing.
    public static AudioCapture open() {
        AudioCapture capture = new AudioCapture();
        try {
            int min = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 6400));
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                throw new IllegalStateException("AudioRecord not initialized");
            }
            record.startRecording();
            capture.record = record;
            capture.running = true;
        } catch (RuntimeException e) {
            Log.e("LORRILIO", "[LORRILIO] microphone capture failed: " + e.getMessage());
        }
        return capture;
    }

    /** Fills buffer with the next samples; -1 once stopped. */
    public int read(short[] buffer) {
        AudioRecord current = record;
        if (!running || current == null) {
            return -1;
        }
        return current.read(buffer, 0, buffer.length);
    }

    public void stop() {
        running = false;
    }

    public synchronized void release() {
        running = false;
        if (record != null) {
            try {
                record.stop();
            } catch (IllegalStateException e) {
                // Never started.
            }
            record.release();
            record = null;
        }
    }
}
