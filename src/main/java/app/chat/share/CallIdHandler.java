/*
 * callId -> the epoch ms from which the evidence recorder still needs the call's data (Long), or
 * null. Kind 0 serves the frame store, kind 1 the audio writer; both ask the same question.
 */
package app.chat.share;

import kotlin.jvm.functions.Function1;

public final class CallIdHandler implements Function1 {
    public final EvidenceRecorder recorder;
    public final int kind;

    public CallIdHandler(EvidenceRecorder recorder, int kind) {
        this.recorder = recorder;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object callId) {
        return recorder.lookup((String) callId);
    }
}
