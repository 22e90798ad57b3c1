/*
 * Runs one of several small jobs selected by kind. Kinds 0 and 1 persist a TELECOM_DECLINE or
 * TELECOM_BUSY pending action for callId, and kind 0 serves as the fallback of
 * TelecomRingManager.onDeclined. Any other kind builds a result keyed by appVersion, modelVersion
 * and deviceModel.
 */
package app.call;

import android.os.Build;

import app.pii.PiiDetector;

public final class TelecomActionTask implements P7.a_2 {
    public final int kind;
    public final String callId;

    public TelecomActionTask(String callId, int kind) {
        this.kind = kind;
        this.callId = callId;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                String id = this.callId;
                TelecomRingManager telecomRingManager = TelecomRingManager.INSTANCE;
                // The payload is empty, so the stored JSON holds only callId, action and actionAt.
                TelecomRingManager.writePendingAction(id, "", "TELECOM_DECLINE");
                return B7.o_2.a;
            }
            case 1: {
                String id = this.callId;
                TelecomRingManager telecomRingManager = TelecomRingManager.INSTANCE;
                TelecomRingManager.writePendingAction(id, "", "TELECOM_BUSY");
                return B7.o_2.a;
            }
            default:
                // the string field holds the app version here
                return C7.w_2.f(new B7.g_2("appVersion", this.callId), new B7.g_2("modelVersion", PiiDetector.modelVersion), new B7.g_2("deviceModel", X7.j_2.P(Build.MANUFACTURER + " " + Build.MODEL).toString()));
        }
    }
}
