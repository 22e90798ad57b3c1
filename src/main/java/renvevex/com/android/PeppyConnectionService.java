/*
 * Turns an incoming Telecom call request into a ringing TelecomConnection and reports requests the
 * system refuses. The call id, caller name, type and payload ride in the request extras. A created
 * connection is registered in TelecomRingManager.connections under its call id, which is how
 * MainActivity later finds it to answer or reject. On a refusal the service releases stale ringing
 * calls and sends the Dart side "telecomBusy", saying whether the refusal looks genuine.
 * registerPhoneAccount registers the app's one self-managed PhoneAccount, which names this service.
 */
package renvevex.com.android;

import timeout.TimeoutRunnable;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import call.CallNotifications;
import app.call.TelecomActionTask;
import app.call.TelecomConnection;
import app.call.TelecomRingManager;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.util.Log;

import java.util.Collection;
import java.util.Iterator;

public final class PeppyConnectionService extends ConnectionService {
    public static final int DEFAULT_FLAG;

    @Override
    public final Connection onCreateIncomingConnection(PhoneAccountHandle phoneAccountHandle, ConnectionRequest connectionRequest) {
        Bundle bundle;
        Bundle callExtras;
        Bundle extras;
        if (connectionRequest == null || (extras = connectionRequest.getExtras()) == null || (bundle = extras.getBundle("android.telecom.extra.INCOMING_CALL_EXTRAS")) == null) {
            if (connectionRequest != null) {
                bundle = connectionRequest.getExtras();
            } else {
                bundle = null;
            }
            if (bundle == null) {
                callExtras = new Bundle();
            } else {
                callExtras = bundle;
            }
        } else {
            callExtras = bundle;
        }
        String callId = callExtras.getString("peppyCallId", "");
        String callerName = callExtras.getString("peppyCallerName", "Incoming call");
        String callType = callExtras.getString("peppyCallType", "audio");
        String payloadJson = callExtras.getString("peppyPayloadJson", "");
        Log.i("PeppyConnectionService", "onCreateIncomingConnection callId=" + callId + " type=" + callType);
        Context applicationContext = getApplicationContext();
        TelecomConnection telecomConnection = new TelecomConnection(applicationContext, callId, callerName, callType, payloadJson);
        // An empty callId still yields a valid address by using "call" as the scheme-specific
        // part.
        telecomConnection.setAddress(Uri.fromParts("peppy", callId.length() == 0 ? "call" : callId, null), TelecomManager.PRESENTATION_ALLOWED);
        telecomConnection.setCallerDisplayName(callerName, TelecomManager.PRESENTATION_ALLOWED);
        telecomConnection.setVideoState(callType.equalsIgnoreCase("video") ? VideoProfile.STATE_BIDIRECTIONAL : VideoProfile.STATE_AUDIO_ONLY);
        // Only a non-empty id is registered, so a call without an id can never be found by
        // handleCallIntent.
        if (callId.length() > 0) {
            TelecomRingManager.connections.put(callId, telecomConnection);
        }
        // The start time uses elapsedRealtime, so wall-clock changes do not affect it.
        telecomConnection.startedAtMs = SystemClock.elapsedRealtime();
        telecomConnection.setRinging();
        CallNotifications.showIncomingCall(telecomConnection.context, telecomConnection.callId, telecomConnection.callerName);
        telecomConnection.activate();
        TimeoutRunnable selfTerminate = telecomConnection.selfTerminate;
        // The connection's own timeout task is posted to run 95 seconds after creation.
        telecomConnection.handler.postDelayed(selfTerminate, 95000L);
        return telecomConnection;
    }

    @Override
    public final void onCreateIncomingConnectionFailed(PhoneAccountHandle phoneAccountHandle, ConnectionRequest connectionRequest) {
        Bundle extras;
        Bundle callExtras;
        String callId;
        if (connectionRequest == null || (extras = connectionRequest.getExtras()) == null || (callExtras = extras.getBundle("android.telecom.extra.INCOMING_CALL_EXTRAS")) == null) {
            if (connectionRequest != null) {
                callExtras = connectionRequest.getExtras();
            } else {
                callExtras = null;
            }
        }
        callId = "";
        if (callExtras != null) {
            String extraCallId = callExtras.getString("peppyCallId", "");
            if (extraCallId != null) {
                callId = extraCallId;
            }
        }
        // Returns how many stale ringing calls were released. With 2 released and one connection
        // active, genuine is true. With 2 released and none active, it is false. With 0 released
        // it is always true.
        int releasedStale = TelecomRingManager.releaseStaleRinging(callId);
        // The refusal is genuine unless stale rings were released and no call is active (state 4).
        boolean genuine = true;
        if (releasedStale != 0) {
            genuine = false;
            Collection values = TelecomRingManager.connections.values();
            Iterator iterator = values.iterator();
            while (iterator.hasNext()) {
                Connection connection = (TelecomConnection) iterator.next();
                // A connection whose state cannot be read is skipped.
                try {
                    if (connection.getState() == Connection.STATE_ACTIVE) {
                        genuine = true;
                        break;
                    }
                } catch (Throwable th) {
                }
            }
        }
        Log.w("PeppyConnectionService", "onCreateIncomingConnectionFailed callId=" + callId + " genuine=" + genuine + " releasedStale=" + releasedStale);
        Log.w("TelecomRingManager", "onTelecomRefused callId=" + callId + " genuine=" + genuine + " released=" + releasedStale);
        // The log lines and the "telecomBusy" message carry the same callId, genuine and
        // releasedStale values, and a TelecomActionTask for this call id is passed along with
        // them.
        TelecomRingManager.invokeDart("telecomBusy", MapsKt.mapOf(new Pair("callId", callId), new Pair("genuine", Boolean.valueOf(genuine)), new Pair("releasedStale", Integer.valueOf(releasedStale))), new TelecomActionTask(callId, 1));
        super.onCreateIncomingConnectionFailed(phoneAccountHandle, connectionRequest);
    }

    /** Registers the self-managed, video-capable account on which calls are reported, and returns it. */
    public static PhoneAccountHandle registerPhoneAccount(Context context) {
        PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName(context, PeppyConnectionService.class), "peppy");
        context.getSystemService(TelecomManager.class).registerPhoneAccount(PhoneAccount.builder(handle, "Renvevex").setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED | PhoneAccount.CAPABILITY_VIDEO_CALLING | PhoneAccount.CAPABILITY_SUPPORTS_VIDEO_CALLING).build());
        return handle;
    }

    static {
        DEFAULT_FLAG = 0;
    }
}
