/*
 * The recorder's timers. Kind 0 (every 2 s) packages the incidents whose audio window is
 * complete; kind 1 (every 10 min) deletes half-built packages and stale call capture directories.
 * A failure is logged, so the timer keeps running.
 */
package app.chat.share;

public final class TickRunnable implements Runnable {
    public final EvidenceRecorder recorder;
    public final int kind;

    public TickRunnable(EvidenceRecorder recorder, int kind) {
        this.recorder = recorder;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            if (kind == 0) {
                recorder.packageDue(null, System.currentTimeMillis());
            } else {
                recorder.cleanUp();
            }
        } catch (Throwable t) {
            recorder.log.invoke("[EVIDENCE] tick " + kind + " failed: " + t);
        }
    }
}
