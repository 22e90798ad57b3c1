/*
 * One incident of a call: the detections that came close together, from the first (startedAt)
 * to the last (endedAt). The recorder turns it into one evidence package once the audio after its
 * last line has been captured. A package stays on the phone (held) while every line in it was
 * held by the call rule.
 */
package app.chat.share;

import java.util.ArrayList;
import java.util.List;

import app.evidence.CallDirs;

public final class CallSession {
    public final String callId;
    public final String incidentId;
    public final List<EvidenceDetection> events = new ArrayList<>();
    public long startedAt;
    public long endedAt;
    public boolean held;

    public CallSession(String callId, long startedAt, boolean held) {
        this.callId = callId;
        this.incidentId = CallDirs.dirName(callId) + "_" + startedAt;
        this.startedAt = startedAt;
        this.endedAt = startedAt;
        this.held = held;
    }

    /** Adds a detection; a line that was not held makes the whole incident go out. */
    public void add(EvidenceDetection detection, boolean heldClipOnPhone) {
        events.add(detection);
        startedAt = Math.min(startedAt, detection.atEpochMs);
        endedAt = Math.max(endedAt, detection.atEpochMs);
        if (!heldClipOnPhone) held = false;
    }
}
