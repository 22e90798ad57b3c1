/*
 * Stands for the record plugin's AudioRecorder as the recording thread's listener: events is the
 * state stream handler (each state's value goes to the Dart listener on the main thread); errors are
 * kept in lastError and logged.
 */
package app.listeners;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.recording.RecordState;

public final class RecordingListener {
    /** RecorderStateStreamHandler */
    public static final class StateEvents implements b7.j_2.StreamHandler {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        public volatile channel.EventSink sink;

        @Override
        public void onListen(Object arguments, channel.EventSink events) {
            sink = events;
        }

        @Override
        public void onCancel(Object arguments) {
            sink = null;
        }

        public void emit(RecordState state) {
            mainHandler.post(() -> {
                channel.EventSink events = sink;
                if (events != null) {
                    events.success(state.value);
                }
            });
        }
    }

    public final StateEvents events = new StateEvents();
    public volatile Exception lastError;

    public void onRecord() {
        events.emit(RecordState.RECORD);
    }

    public void onStop() {
        events.emit(RecordState.STOP);
    }

    public void onError(Exception error) {
        lastError = error;
        Log.e("Record", "Recording failed: " + error.getMessage(), error);
    }
}
