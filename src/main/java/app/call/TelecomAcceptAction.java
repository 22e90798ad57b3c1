/*
 * Fallback for the telecomAnswered Dart call made by TelecomRingManager.onAnswered: it persists a
 * TELECOM_ACCEPT pending action with the call's payload, and for a HEADSET answer it also runs the
 * given fallback, which may be null and is then skipped.
 */
package app.call;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class TelecomAcceptAction implements Function0 {
    public final String callId;
    public final String payloadJson;
    public final String answeredBy;
    public final Function0 fallback;

    public TelecomAcceptAction(String callId, String payloadJson, String answeredBy, Function0 fallback) {
        this.callId = callId;
        this.payloadJson = payloadJson;
        this.answeredBy = answeredBy;
        this.fallback = fallback;
    }

    @Override
    public final Object invoke() {
        TelecomRingManager.writePendingAction(this.callId, this.payloadJson, "TELECOM_ACCEPT");
        if (this.answeredBy.equals("HEADSET") && this.fallback != null) {
            this.fallback.invoke();
            return Unit.INSTANCE;
        }
        return Unit.INSTANCE;
    }
}
