/*
 * Drives incoming calls through PeppyConnectionService under Robolectric, with a test
 * FlutterEngine as the Dart listener on "renvevex.com.android/call". Each test builds connections
 * from request extras. It then checks the ringing state, the notification, the ringer service, the
 * messages sent to Dart, and the pending-action JSON written to FlutterSharedPreferences when Dart
 * does not take a message. setUp clears the static call state first, because TelecomRingManager
 * keeps the connections and the channel in static fields.
 */
package app.call;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.DisconnectCause;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import call.CallNotifications;
import flutter.FlutterEngine;
import renvevex.com.android.IncomingCallRingerService;
import renvevex.com.android.MainActivity;
import renvevex.com.android.PeppyConnectionService;

/** Incoming Telecom calls, refusals, declines and the Dart fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class TelecomCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private FlutterEngine dart;
    private PeppyConnectionService service;

    @Before
    public void setUp() {
        CallTestState.reset();
        dart = new FlutterEngine();
        TelecomRingManager.dartChannel = new flutter.MethodChannel(dart, "renvevex.com.android/call");
        service = Robolectric.setupService(PeppyConnectionService.class);
    }

    /**
     * The call data rides in a Bundle nested under the Telecom incoming-call extras key, using the
     * peppy* keys; every call here is a video call from "Asha" with payload room "r1".
     */
    private static ConnectionRequest request(String callId) {
        Bundle call = new Bundle();
        call.putString("peppyCallId", callId);
        call.putString("peppyCallerName", "Asha");
        call.putString("peppyCallType", "video");
        call.putString("peppyPayloadJson", "{\"room\":\"r1\"}");
        Bundle extras = new Bundle();
        extras.putBundle("android.telecom.extra.INCOMING_CALL_EXTRAS", call);
        return new ConnectionRequest(null, null, extras);
    }

    /**
     * Calls the service callback directly with a null phone account; the cast holds because the
     * service returns its own TelecomConnection.
     */
    private TelecomConnection incoming(String callId) {
        return (TelecomConnection) service.onCreateIncomingConnection(null, request(callId));
    }

    /**
     * Messages to Dart go through the main looper, so it is idled before the recorded calls are
     * read.
     */
    private List<FlutterEngine.DartCall> toDart(String method) {
        shadowOf(Looper.getMainLooper()).idle();
        return dart.callsToDart("renvevex.com.android/call", method);
    }

    /**
     * Reads the JSON kept for Dart under "flutter.host_pending_call_action_json"; the default "{}"
     * gives an empty object when nothing is stored.
     */
    private JSONObject pendingAction() throws Exception {
        return new JSONObject(app.getSharedPreferences("FlutterSharedPreferences", 0).getString("flutter.host_pending_call_action_json", "{}"));
    }

    @Test
    public void incomingCallRingsNotifiesAndEndsUnansweredAfter95s() {
        TelecomConnection connection = incoming("c1");
        assertEquals(Connection.STATE_RINGING, connection.getState());
        assertSame(connection, TelecomRingManager.connections.get("c1"));
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(CallNotifications.id("c1"));
        assertEquals("Asha", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Decline", notification.actions[0].title);
        // Ringing also starts IncomingCallRingerService, with the call id under its KEY extra.
        Intent ringer = shadowOf(app).getNextStartedService();
        assertEquals(IncomingCallRingerService.class.getName(), ringer.getComponent().getClassName());
        assertEquals("c1", ringer.getStringExtra(IncomingCallRingerService.KEY));

        // Advancing the main looper by 95 s runs the ring timeout, which releases the
        // still-ringing call as MISSED and removes it from connections.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(95));
        assertEquals(DisconnectCause.MISSED, connection.getDisconnectCause().getCode());
        assertNull(TelecomRingManager.connections.get("c1"));
    }

    @Test
    public void answerIsReportedOnceAndAHeadsetAnswerFallsBackToTheCallScreen() throws Exception {
        TelecomConnection connection = incoming("c1");
        // The second onAnswer is ignored: only one "telecomAnswered" reaches Dart, with answeredBy
        // HEADSET, and the connection becomes active.
        connection.onAnswer();
        connection.onAnswer();
        List<FlutterEngine.DartCall> answered = toDart("telecomAnswered");
        assertEquals(1, answered.size());
        assertEquals(Map.of("callId", "c1", "payloadJson", "{\"room\":\"r1\"}", "answeredBy", "HEADSET"), answered.get(0).arguments);
        assertEquals(Connection.STATE_ACTIVE, connection.getState());

        // When Dart answers with an error, the answer is saved as a TELECOM_ACCEPT pending action
        // merged with the payload keys (room "r1"), and MainActivity is started with
        // pendingCallAction "join".
        answered.get(0).error("no_listener", "Dart not ready", null);
        JSONObject stored = pendingAction();
        assertEquals("TELECOM_ACCEPT", stored.get("action"));
        assertEquals("r1", stored.get("room"));
        Intent callScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), callScreen.getComponent().getClassName());
        assertEquals("join", callScreen.getStringExtra("pendingCallAction"));
    }

    @Test
    public void notificationDeclineRejectsTheCallOrReportsIt() throws Exception {
        TelecomConnection connection = incoming("c2");
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(CallNotifications.id("c2"));
        // Firing the notification's first action reports "telecomDeclined" with the call id to
        // Dart and disconnects the call as REJECTED.
        notification.actions[0].actionIntent.send();
        assertEquals(Map.of("callId", "c2"), toDart("telecomDeclined").get(0).arguments);
        assertEquals(DisconnectCause.REJECTED, connection.getDisconnectCause().getCode());

        // no connection and no Dart side: the decline is stored for Dart
        TelecomRingManager.dartChannel = null;
        // The decline broadcast for a call id with no connection, sent while no Dart channel is
        // set, is stored as a TELECOM_DECLINE action holding that id.
        app.sendBroadcast(new Intent("renvevex.telecom.DECLINE_BROADCAST").setPackage(app.getPackageName()).putExtra("callId", "c9"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TELECOM_DECLINE", pendingAction().get("action"));
        assertEquals("c9", pendingAction().get("callId"));
    }

    @Test
    public void refusedCallReleasesStaleRingingAndReportsBusy() throws Exception {
        TelecomConnection stale = incoming("old");
        // The refused call releases the ringing "old" call as CANCELED and reports telecomBusy
        // with genuine false and releasedStale 1; a notImplemented reply from Dart leaves a
        // TELECOM_BUSY pending action.
        service.onCreateIncomingConnectionFailed(null, request("new"));
        assertEquals(DisconnectCause.CANCELED, stale.getDisconnectCause().getCode());
        FlutterEngine.DartCall busy = toDart("telecomBusy").get(0);
        assertEquals(Map.of("callId", "new", "genuine", false, "releasedStale", 1), busy.arguments);
        busy.notImplemented();
        assertEquals("TELECOM_BUSY", pendingAction().get("action"));

        // an active call makes a refusal genuine; releaseAllLeaked ends every call but the kept one
        incoming("a").onAnswer();
        incoming("b");
        service.onCreateIncomingConnectionFailed(null, request("c"));
        assertEquals(true, ((Map) toDart("telecomBusy").get(1).arguments).get("genuine"));
        incoming("d");
        // releaseAllLeaked("d") reports one connection ended and leaves "d" as the only key in
        // connections.
        assertEquals(1, TelecomRingManager.releaseAllLeaked("d"));
        assertEquals(List.of("d"), List.copyOf(TelecomRingManager.connections.keySet()));
    }

    @Test
    public void pendingActionKeepsPayloadKeysUnderTheBaseFields() throws Exception {
        // The base fields win over payload keys: the payload's callId "x" is replaced by "y" while
        // its "name" is kept. A payload that is not JSON adds nothing, leaving an object of three
        // keys.
        TelecomRingManager.writePendingAction("y", "{\"callId\":\"x\",\"name\":\"A\"}", "TELECOM_ACCEPT");
        assertEquals("y", pendingAction().get("callId"));
        assertEquals("A", pendingAction().get("name"));
        TelecomRingManager.writePendingAction("z", "not json", "TELECOM_DECLINE");
        assertEquals(3, pendingAction().length());
    }
}
