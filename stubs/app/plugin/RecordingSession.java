/*
 * Stands for the record plugin's RecordThread: the config, listener, capture and encoder of one
 * recording (TaskDispatcher kind 24 runs its loop). pause() makes the loop report PAUSE and wait,
 * resume() wakes it, stop() ends it; stopRecording() releases capture and encoder and reports STOP.
 */
package app.plugin;

import android.util.Log;

import app.encoder.AudioEncoder;
import app.encoding.EncoderFactory;
import app.listeners.RecordingListener;
import app.recording.AudioCapture;
import app.recording.RecordConfig;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RecordingSession {
    public final Object listener;
    public final Object config;
    public volatile Object recorder;
    public volatile AudioEncoder encoder;
    public final AtomicBoolean paused = new AtomicBoolean(false);
    public final Semaphore resumeSignal = new Semaphore(0);
    private final AtomicBoolean recording = new AtomicBoolean(false);

    public RecordingSession(RecordConfig config, RecordingListener listener) {
        this.config = config;
        this.listener = listener;
    }

    /**
     * Only "pcm16bits" and "wav" are accepted here; the record plugin also supports other
     * encoders, such as AAC, which this stub rejects with IllegalArgumentException.
     */
    public EncoderFactory encoderFactory() {
        String name = ((RecordConfig) config).encoder;
        if (name.equals("pcm16bits") || name.equals("wav")) {
            return new EncoderFactory(name.equals("wav"));
        }
        throw new IllegalArgumentException("Unknown format: " + name);
    }

    public void onRecordingStarted() {
        recording.set(true);
        paused.set(false);
        ((RecordingListener) listener).onRecord();
    }

    public boolean isRecording() {
        return encoder != null && recording.get();
    }

    public void pause() {
        if (isRecording()) {
            paused.set(true);
        }
    }

    public void resume() {
        if (paused.compareAndSet(true, false)) {
            resumeSignal.release();
            ((RecordingListener) listener).onRecord();
        }
    }

    public void stop() {
        recording.set(false);
        if (paused.getAndSet(false)) {
            resumeSignal.release();
        }
    }

    public void stopRecording() {
        recording.set(false);
        AudioCapture capture = (AudioCapture) recorder;
        recorder = null;
        if (capture != null) {
            capture.release();
        }
        AudioEncoder active = encoder;
        encoder = null;
        if (active != null) {
            try {
                active.stop();
            } catch (IOException e) {
                Log.e("Record", "Encoder stop failed", e);
                ((RecordingListener) listener).onError(e);
            }
        }
        ((RecordingListener) listener).onStop();
    }
}
