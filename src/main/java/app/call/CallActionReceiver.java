/*
 * Handles broadcasts for one of two jobs, chosen by kind. Kind 0 maps the three picture-in-picture
 * actions to an "onPipAction" message carrying "speaker", "mute" or "end_call", sent on
 * MainActivity's pipChannel. The action is dropped when no channel is set. Any other kind reads a
 * "callId" extra and rejects the matching TelecomConnection. When no connection is registered for
 * that id, it reports the decline to TelecomRingManager instead. A null intent, a missing action
 * or a missing call id is ignored.
 */
package app.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.channel.FlutterChannel;

import renvevex.com.android.MainActivity;

public final class CallActionReceiver extends BroadcastReceiver {
    /**
     * 0 selects picture-in-picture actions; any other value selects call-decline handling.
     */
    public final int kind;

    public CallActionReceiver(int kind) {
        this.kind = kind;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                String action = intent != null ? intent.getAction() : null;
                if (action != null) {
                    // Switching on hashCode narrows the action to one candidate, and equals
                    // confirms it, so an unrelated action with the same hash does nothing.
                    switch (action.hashCode()) {
                        case -1382073863:
                            if (action.equals("renvevex.com.android.PIP_ACTION_SPEAKER")) {
                                FlutterChannel flutterChannel = MainActivity.pipChannel;
                                if (flutterChannel != null) {
                                    flutterChannel.send("onPipAction", "speaker", null);
                                    break;
                                }
                            }
                            break;
                        case -14204353:
                            if (action.equals("renvevex.com.android.PIP_ACTION_MUTE")) {
                                FlutterChannel flutterChannel2 = MainActivity.pipChannel;
                                if (flutterChannel2 != null) {
                                    flutterChannel2.send("onPipAction", "mute", null);
                                    break;
                                }
                            }
                            break;
                        case -300330872:
                            if (action.equals("renvevex.com.android.PIP_ACTION_END_CALL")) {
                                FlutterChannel flutterChannel3 = MainActivity.pipChannel;
                                if (flutterChannel3 != null) {
                                    flutterChannel3.send("onPipAction", "end_call", null);
                                    break;
                                }
                            }
                            break;
                    }
                    break;
                }
                break;
            default:
                String callId = intent != null ? intent.getStringExtra("callId") : null;
                if (callId != null) {
                    Log.i("TelecomRingManager", "decline broadcast callId=" + callId);
                    // A registered connection handles the reject itself. onDeclined is used only
                    // when the map holds no connection for this id, so a decline is still reported
                    // for a call that has no connection.
                    TelecomConnection telecomConnection = (TelecomConnection) TelecomRingManager.connections.get(callId);
                    if (telecomConnection != null) {
                        telecomConnection.onReject();
                        break;
                    } else {
                        TelecomRingManager.onDeclined(callId);
                        break;
                    }
                }
                break;
        }
    }
}
