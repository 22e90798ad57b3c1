/*
 * The "line" job: one recognized speech line of a call, fed to the call's sharing detector.
 */
package app.chat.share;

import java.util.Collections;

public final class SpeechCallback implements Runnable {
    public final EvidenceRecorder recorder;
    public final String callId;
    public final String side;
    public final long startedAtMs;
    public final String text;

    public SpeechCallback(EvidenceRecorder recorder, String callId, String side, long startedAtMs, String text) {
        this.recorder = recorder;
        this.callId = callId;
        this.side = side;
        this.startedAtMs = startedAtMs;
        this.text = text;
    }

    @Override
    public void run() {
        recorder.observe(callId, startedAtMs, side, "STT", text, Collections.emptyList(), Collections.emptyList());
    }
}
