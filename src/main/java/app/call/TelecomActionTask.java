/*
 * Runs one of several small jobs selected by kind. Kinds 0 and 1 persist a TELECOM_DECLINE or
 * TELECOM_BUSY pending action for callId, and kind 0 serves as the fallback of
 * TelecomRingManager.onDeclined. Any other kind builds a result keyed by appVersion, modelVersion
 * and deviceModel.
 */
package app.call;

import android.os.Build;

import app.pii.PiiDetector;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class TelecomActionTask implements Function0 {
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
                // The payload is empty, so the stored JSON holds only callId, action and actionAt.
                TelecomRingManager.writePendingAction(id, "", "TELECOM_DECLINE");
                return Unit.INSTANCE;
            }
            case 1: {
                String id = this.callId;
                TelecomRingManager.writePendingAction(id, "", "TELECOM_BUSY");
                return Unit.INSTANCE;
            }
            default:
                // the string field holds the app version here
                return MapsKt.mapOf(new Pair("appVersion", this.callId), new Pair("modelVersion", PiiDetector.modelVersion), new Pair("deviceModel", StringsKt.trim(Build.MANUFACTURER + " " + Build.MODEL).toString()));
        }
    }
}
