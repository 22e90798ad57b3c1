/*
 * Runs when a call answered from a headset could not be reported to Dart: it brings the call
 * screen up by starting MainActivity with the "join" action, and the Dart side then finds the
 * TELECOM_ACCEPT record TelecomRingManager stored.
 */
package app.call;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import renvevex.com.android.MainActivity;

public final class AnswerCallback implements Function0 {
    public final Context context;
    public final String callId;

    public AnswerCallback(Context context, String callId) {
        this.context = context;
        this.callId = callId;
    }

    @Override
    public Object invoke() {
        try {
            // 268435456 is FLAG_ACTIVITY_NEW_TASK, 536870912 FLAG_ACTIVITY_SINGLE_TOP.
            context.startActivity(new Intent(context, MainActivity.class)
                    .putExtra("pendingCallAction", "join")
                    .putExtra("callId", callId)
                    .addFlags(268435456 | 536870912));
        } catch (Throwable e) {
            Log.w("TelecomRingManager", "headset answer: call screen start failed: " + e);
        }
        return Unit.INSTANCE;
    }
}
