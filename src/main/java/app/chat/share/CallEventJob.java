/*
 * The "detection" job: adds a flagged line to its call's incident and sharing detector, then
 * drops the line's pending clip, since the open incident now keeps that audio and those frames.
 */
package app.chat.share;

import kotlin.Pair;

public final class CallEventJob implements Runnable {
    public final boolean heldClipOnPhone;
    public final EvidenceRecorder recorder;
    public final String callId;
    public final EvidenceDetection detection;
    public final Pair clipStart;

    public CallEventJob(boolean heldClipOnPhone, EvidenceRecorder recorder, String callId, EvidenceDetection detection, Pair clipStart) {
        this.heldClipOnPhone = heldClipOnPhone;
        this.recorder = recorder;
        this.callId = callId;
        this.detection = detection;
        this.clipStart = clipStart;
    }

    @Override
    public void run() {
        try {
            recorder.addDetection(callId, detection, heldClipOnPhone);
        } finally {
            recorder.pendingClips.remove(clipStart);
        }
    }
}
