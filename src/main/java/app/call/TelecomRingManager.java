/*
 * Bridges Telecom incoming-call events to the Dart side of the app. onAnswered and onDeclined drop
 * empty or repeated callIds through concurrent sets, then invokeDart posts the method call to the
 * main looper via MainThreadRunnable. When no channel is attached or posting fails, a fallback
 * runs instead and calls writePendingAction to leave a JSON record in Flutter's shared
 * preferences. connections maps callIds to IncomingCallHandle objects, and the two release methods
 * disconnect every entry except the one to keep. The static appContext and dartChannel are set
 * outside this class and may be null.
 */
package app.call;

import app.common.MainThreadRunnable;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telecom.DisconnectCause;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

public final class TelecomRingManager {
    /**
     * When null, writePendingAction builds its JSON but stores nothing.
     */
    public static volatile Context appContext;
    public static volatile boolean receiverRegistered;
    /**
     * Null while no Dart side is attached; invokeDart then goes straight to the fallback.
     */
    public static volatile b7.r_2 dartChannel;
    public static final TelecomRingManager INSTANCE = new TelecomRingManager();
    /**
     * Entries are added outside this class; here an entry is removed only when its release throws.
     */
    public static final ConcurrentHashMap connections = new ConcurrentHashMap<>();
    /**
     * Never cleared here, so a callId is answered at most once per process; declinedCallIds works
     * the same way for declines.
     */
    public static final ConcurrentHashMap.KeySetView answeredCallIds = ConcurrentHashMap.newKeySet();
    /**
     * Filled outside this class with callIds answered by a tap; the first onAnswered for that id
     * consumes the mark.
     */
    public static final ConcurrentHashMap.KeySetView tapCallIds = ConcurrentHashMap.newKeySet();
    public static final ConcurrentHashMap.KeySetView declinedCallIds = ConcurrentHashMap.newKeySet();

    /**
     * Returns true only when the call was queued on the main looper, not when Dart handled it; on
     * false, the fallback, if any, has already run on the caller's thread.
     */
    public static boolean invokeDart(String method, Map args, Function0 fallback) {
        final b7.r_2 flutterChannel = dartChannel;
        if (flutterChannel == null) {
            if (fallback != null) {
                fallback.invoke();
                return false;
            }
            return false;
        }
        try {
            // Flutter method channels must be used from the platform main thread, so the call is
            // posted rather than made directly.
            new Handler(Looper.getMainLooper()).post(new MainThreadRunnable(flutterChannel, method, args, fallback, 1));
            return true;
        } catch (Throwable e) {
            Log.w("TelecomRingManager", "invokeDart(" + method + ") post failed: " + e + " — using fallback");
            if (fallback != null) {
                fallback.invoke();
            }
            return false;
        }
    }

    public static void onAnswered(String callId, String payloadJson, AnswerCallback answerCallback) {
        if (callId.length() == 0 || !answeredCallIds.add(callId)) {
            return;
        }
        Log.i("TelecomRingManager", "onAnswered callId=" + callId + " (dartAlive=" + (dartChannel != null) + ")");
        // A callId with no tap mark counts as HEADSET, so an answer with no recorded tap takes the
        // headset path in TelecomAcceptAction.
        String answeredBy = tapCallIds.remove(callId) ? "TAP" : "HEADSET";
        invokeDart("telecomAnswered", MapsKt.mapOf(new Pair("callId", callId), new Pair("payloadJson", payloadJson), new Pair("answeredBy", answeredBy)), new TelecomAcceptAction(callId, payloadJson, answeredBy, answerCallback));
    }

    public static void onDeclined(String callId) {
        if (callId.length() == 0 || !declinedCallIds.add(callId)) {
            return;
        }
        Log.i("TelecomRingManager", "onDeclined callId=" + callId);
        invokeDart("telecomDeclined", MapsKt.mapOf(new Pair("callId", callId)), new TelecomActionTask(callId, 0));
    }

    /**
     * Returns how many connections it tried to release, counting failures too. With callIds a, b
     * and c and keepCallId b, it returns 2 even if releasing c throws, in which case c is dropped
     * from the map.
     */
    public static int releaseAllLeaked(String keepCallId) {
        ConcurrentHashMap concurrentHashMap = connections;
        if (concurrentHashMap.isEmpty()) {
            return 0;
        }
        Set entries = concurrentHashMap.entrySet();
        int released = 0;
        for (Object item : CollectionsKt.toList(entries)) {
            Map.Entry entry = (Map.Entry) item;
            String callId = (String) entry.getKey();
            IncomingCallHandle incomingCallHandle = (IncomingCallHandle) entry.getValue();
            if (!callId.equals(keepCallId)) {
                int state = -1;
                try {
                    state = incomingCallHandle.getState();
                } catch (Throwable e) {
                }
                Log.w("TelecomRingManager", "releaseAllLeaked: releasing leaked connection callId=" + callId + " state=" + state);
                try {
                    // DisconnectCause.LOCAL
                    incomingCallHandle.release(new DisconnectCause(2));
                } catch (Throwable e) {
                    Log.w("TelecomRingManager", "releaseAllLeaked failed callId=" + callId + ": " + e);
                    concurrentHashMap.remove(callId);
                }
                released++;
            }
        }
        return released;
    }

    /**
     * Works like releaseAllLeaked but touches only connections still ringing and uses a CANCELED
     * cause; an entry whose state cannot be read is skipped and not counted.
     */
    public static int releaseStaleRinging(String keepCallId) {
        ConcurrentHashMap concurrentHashMap = connections;
        if (concurrentHashMap.isEmpty()) {
            return 0;
        }
        Set entries = concurrentHashMap.entrySet();
        int released = 0;
        for (Object item : CollectionsKt.toList(entries)) {
            Map.Entry entry = (Map.Entry) item;
            String callId = (String) entry.getKey();
            IncomingCallHandle incomingCallHandle = (IncomingCallHandle) entry.getValue();
            if (!callId.equals(keepCallId)) {
                try {
                    // only connections still in STATE_RINGING
                    if (incomingCallHandle.getState() == 2) {
                        Log.w("TelecomRingManager", "releaseStaleRinging: releasing leaked ringing connection callId=".concat(callId));
                        try {
                            // DisconnectCause.CANCELED
                            incomingCallHandle.release(new DisconnectCause(4));
                        } catch (Throwable e) {
                            Log.w("TelecomRingManager", "releaseStaleRinging failed callId=" + callId + ": " + e);
                            concurrentHashMap.remove(callId);
                        }
                        released++;
                    }
                } catch (Throwable e) {
                }
            }
        }
        return released;
    }

    /**
     * Copies the payload's keys first, then sets callId, action and actionAt, so these overwrite
     * same-named payload keys. A payload {"callId":"x","name":"A"} with callId "y" stores callId
     * "y" next to name "A". Each write replaces the single stored action.
     */
    public static void writePendingAction(String callId, String payloadJson, String action) {
        try {
            LinkedHashMap values = new LinkedHashMap();
            if (payloadJson.length() > 0) {
                try {
                    JSONObject payload = new JSONObject(payloadJson);
                    Iterator<String> keys = payload.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        values.put(key, payload.get(key));
                    }
                } catch (Throwable e) {
                    // an unreadable payload leaves only the base fields
                }
            }
            values.put("callId", callId);
            values.put("action", action);
            values.put("actionAt", Long.valueOf(System.currentTimeMillis()));
            // LinkedHashMap keeps the payload keys in their order, followed by the three base
            // fields.
            String json = new JSONObject(values).toString();
            Context context = appContext;
            if (context != null) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", 0);
                if (sharedPreferences != null) {
                    // commit writes synchronously, so the record is on disk before the method
                    // returns.
                    sharedPreferences.edit().putString("flutter.host_pending_call_action_json", json).commit();
                    Log.i("TelecomRingManager", "pending action persisted action=" + action + " callId=" + callId);
                }
            }
        } catch (Throwable e) {
            Log.w("TelecomRingManager", "writePendingAction failed: " + e);
        }
    }

    /**
     * Registers the decline receiver before building the intent so the broadcast has a listener,
     * and limits the intent to this package. The request code comes from "decline" plus callId, so
     * each call gets its own PendingIntent, while a repeat for the same id updates the existing
     * one's extras.
     */
    public final PendingIntent createDeclinePendingIntent(Context context, String callId) {
        Context applicationContext = context.getApplicationContext();
        registerDeclineReceiver(applicationContext);
        Intent intent = new Intent("renvevex.telecom.DECLINE_BROADCAST");
        intent.setPackage(context.getPackageName());
        intent.putExtra("callId", callId);
        // FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT
        PendingIntent broadcast = PendingIntent.getBroadcast(context, ("decline" + callId).hashCode(), intent, 201326592);
        return broadcast;
    }

    /**
     * synchronized together with the volatile flag makes registration happen once per process, on
     * the context passed in, which createDeclinePendingIntent makes the application context.
     */
    public final synchronized void registerDeclineReceiver(Context context) {
        if (receiverRegistered) {
            return;
        }
        CallActionReceiver callActionReceiver = new CallActionReceiver(1);
        if (Build.VERSION.SDK_INT >= 33) {
            ReceiverRegistration.register(context, callActionReceiver, new IntentFilter("renvevex.telecom.DECLINE_BROADCAST"));
        } else {
            context.registerReceiver(callActionReceiver, new IntentFilter("renvevex.telecom.DECLINE_BROADCAST"));
        }
        receiverRegistered = true;
    }
}
