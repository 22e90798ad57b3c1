/*
 * A per-call recorder job chosen by kind. Kind 1 ("call rule"): the call's held lines were
 * released, so its evidence leaves the phone.
 */
package app.chat.share;

public final class SessionTask implements Runnable {
    public final EvidenceRecorder recorder;
    public final String callId;
    public final int kind;

    public SessionTask(EvidenceRecorder recorder, String callId, int kind) {
        this.recorder = recorder;
        this.callId = callId;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) recorder.release(callId);
    }
}
