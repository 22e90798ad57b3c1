/*
 * A recorder-wide job chosen by kind. Kind 2 ("startup cleanup"): removes what an earlier run
 * left behind, half-built packages and stale call capture directories.
 */
package app.chat.share;

public final class EvidenceJob implements Runnable {
    public final EvidenceRecorder recorder;
    public final int kind;

    public EvidenceJob(EvidenceRecorder recorder, int kind) {
        this.recorder = recorder;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 2) recorder.cleanUp();
    }
}
