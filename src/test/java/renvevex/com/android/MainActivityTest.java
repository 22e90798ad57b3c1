/*
 * Robolectric tests that launch MainActivity with call extras and drive its Flutter channels
 * through the engine the activity creates, which records every call sent to Dart and lets the test
 * deliver Dart-side method calls and read their replies. launch builds and sets up the activity,
 * takes that engine from FlutterEngine.current and drains the main looper. sent drains it again
 * before reading recorded calls, so work the activity posted reaches Dart first. Each test covers
 * one area: call intents, picture-in-picture, auto-start settings, vibration, ringtone import,
 * device probe and route events, incoming telecom calls, ringer stop retries, and diagnostics with
 * teardown.
 */
package renvevex.com.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.telecom.Connection;
import android.telecom.PhoneAccount;
import android.telecom.TelecomManager;
import android.util.Rational;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode;

import app.call.CallTestState;
import app.call.TelecomConnection;
import app.call.TelecomRingManager;
import app.lorrilio.LorriLioPlugin;
import flutter.FlutterEngine;

/** MainActivity started with its channels, Dart played by the engine. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Channel names used by several tests; the other channels are written inline where they are
     * used.
     */
    private static final String CALL = "renvevex.com.android/call";
    private static final String PIP = "renvevex.com.android/pip";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Engine that the activity built while being created; it is replaced on every launch, so tests
     * must call launch before using it.
     */
    private FlutterEngine dart;

    @Before
    public void setUp() {
        // Runs before each test, before any launch, so every test starts from the call state this
        // reset leaves.
        CallTestState.reset();
    }

    private void launch(String action, String callId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("pendingCallAction", action).putExtra("callId", callId).putExtra("payloadJson", "{\"room\":\"r9\"}");
        // setup() runs create through resume, so the activity has already registered its channels
        // when FlutterEngine.current is read on the next line.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        dart = FlutterEngine.current;
        // The first test reads callsToDart straight after launch without calling sent, so the
        // launch intent's work must already be drained here.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns only the call arguments, in the order they were sent; an empty list means the
     * activity never made that call.
     */
    private List<Object> sent(String channel, String method) {
        idle();
        List<Object> out = new ArrayList<>();
        for (FlutterEngine.DartCall call : dart.callsToDart(channel, method)) {
            out.add(call.arguments);
        }
        return out;
    }

    @Test
    public void callIntentsReachDartOrAreStoredAndBadOnesAreIgnored() throws Exception {
        KeyguardManager keyguard = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class);
        // The keyguard is locked during launch so that the accept path has to dismiss it, which
        // the log check below confirms.
        shadowOf(keyguard).setKeyguardLocked(true);
        launch("accept", "c1");
        shadowOf(keyguard).setKeyguardLocked(false);
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.equals("Keyguard dismissed for call")));
        FlutterEngine.DartCall answered = dart.callsToDart(CALL, "telecomAnswered").get(0);
        // The payload string from the intent is passed through unchanged, and answeredBy is TAP
        // for an accept that arrives by intent.
        assertEquals(Map.of("callId", "c1", "payloadJson", "{\"room\":\"r9\"}", "answeredBy", "TAP"), answered.arguments);
        // An error reply tells the activity that Dart could not take the call, so it falls back to
        // storing the action, with the payload fields (room r9) merged into the same JSON.
        answered.error("no_listener", "Dart not ready", null);
        JSONObject stored = new JSONObject(activity.getSharedPreferences("FlutterSharedPreferences", 0).getString("flutter.host_pending_call_action_json", null));
        assertEquals("TELECOM_ACCEPT", stored.get("action"));
        assertEquals("r9", stored.get("room"));

        // An empty callId in this intent, and a missing action in the next, must not produce a
        // telecomDeclined call.
        controller.newIntent(new Intent().putExtra("pendingCallAction", "decline").putExtra("callId", ""));
        controller.newIntent(new Intent().putExtra("callId", "c2"));
        assertEquals(List.of(), sent(CALL, "telecomDeclined"));
        controller.newIntent(new Intent().putExtra("pendingCallAction", "decline").putExtra("callId", "c2"));
        // A valid decline sends exactly one call whose map holds only the callId.
        assertEquals(List.of(Map.of("callId", "c2")), sent(CALL, "telecomDeclined"));
    }

    @Test
    public void pipParamsButtonsAndModeChangesReachDart() throws Exception {
        launch("show", "c1");
        dart.deliver(PIP, "isMuted", true);
        dart.deliver(PIP, "audioRoute", "bluetooth");
        dart.deliver(PIP, "autoEnterPipEnabled", true);
        // The list is read as left, top, right and bottom, so it becomes Rect(0, 0, 90, 160); its
        // 90 by 160 size matches the 9:16 ratio asserted below.
        dart.deliver(PIP, "sourceRectHint", List.of(0, 0, 90, 160));
        PictureInPictureParams params = MainActivity.defaultPipParams(activity);
        assertEquals(new Rational(9, 16), params.getAspectRatio());
        assertTrue(params.isAutoEnterEnabled());
        assertEquals(new Rect(0, 0, 90, 160), params.getSourceRectHint());
        List<String> titles = new ArrayList<>();
        for (RemoteAction action : params.getActions()) {
            titles.add(action.getTitle().toString());
            // Sending each action's intent makes the activity report it on onPipAction. The titles
            // follow the state set above (muted, bluetooth route), while the second button still
            // reports "speaker".
            action.getActionIntent().send();
        }
        assertEquals(List.of("Muted", "Bluetooth", "End call"), titles);
        assertEquals(List.of("mute", "speaker", "end_call"), sent(PIP, "onPipAction"));
        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertEquals(true, sent(PIP, "onPipModeChanged").get(0));

        // done is true because the reply arrives during deliver; the next call leaves out height
        // and the flags and gets bad_args.
        assertTrue(dart.deliver(PIP, "buildPipParams", Map.of("width", 16, "height", 9, "muted", false, "speakerPreferred", true)).done);
        assertEquals("bad_args", dart.deliver(PIP, "buildPipParams", Map.of("width", 16)).envelope.errorCode);
        assertEquals(true, dart.deliver(PIP, "isPipSupported", null).result());
    }

    @Test
    public void autoStartSettingsOpenTheMostSpecificScreen() {
        launch("show", "c1");
        // No vendor auto-start screen is installed yet, so the app details settings page opens and
        // the reply is app_details.
        assertEquals("app_details", dart.deliver(CALL, "openAutoStartSettings", null).result());
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        ComponentName vivo = new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
        // Once the vendor component resolves, it is started instead and the reply becomes
        // specific_activity.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(vivo);
        assertEquals("specific_activity", dart.deliver(CALL, "openAutoStartSettings", null).result());
        assertEquals(vivo, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void warningVibrationStopsAfterItsDurationOrAnswersZeroWhenReplaced() {
        launch("show", "c1");
        String channel = "renvevex.com.android/vibration";
        FlutterEngine.Reply first = dart.deliver(channel, "startVibration", Map.of("pattern", List.of(0, 500, 250), "durationMs", 5000));
        // The second start replaces the first, so the first call replies 0 at once.
        FlutterEngine.Reply second = dart.deliver(channel, "startVibration", Map.of("pattern", List.of(0, 200), "durationMs", 1000));
        assertEquals(0L, first.result());
        Vibrator vibrator = activity.getSystemService(VibratorManager.class).getDefaultVibrator();
        assertTrue(shadowOf(vibrator).isVibrating());
        // One second is the second call's durationMs; after it the vibration has stopped and the
        // second call replies with a positive value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue((Long) second.result() > 0);
        assertFalse(shadowOf(vibrator).isVibrating());
        // A call without a pattern is rejected with bad_args.
        assertEquals("bad_args", dart.deliver(channel, "startVibration", Map.of("durationMs", 5)).envelope.errorCode);
    }

    @Test
    public void customRingtoneIsImportedCheckedOrCancelled() {
        launch("show", "c1");
        String channel = "renvevex.com.android/ringtone";
        // Every source reports the duration held in pickedMs, so pick decides how long the
        // imported sound appears to be.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(pickedMs, 0));
        assertEquals(Map.of("ok", true, "name", "ring.mp3"), pick(channel, 4000));
        assertEquals("custom", activity.getSharedPreferences("peppy_ringtone", 0).getString("selected", null));
        assertEquals(3000, new File(activity.getFilesDir(), "ringtones/custom_ringtone").length());
        // With the same flow, an 800 ms sound is rejected as too_short, while the 4000 ms one
        // above was kept.
        assertEquals(Map.of("ok", false, "reason", "too_short"), pick(channel, 800));

        FlutterEngine.Reply cancelled = dart.deliver(channel, "importCustom", null);
        // Result code 0 with no data is a cancelled pick, and the reply says so.
        activity.onActivityResult(21065, 0, null);
        assertEquals(Map.of("ok", false, "reason", "cancelled"), cancelled.result());
    }

    /**
     * Read by the media info provider lambda when the activity measures the file, so pick sets it
     * before delivering the result.
     */
    private int pickedMs;

    /**
     * Checks that the picker was started with request code 21065, serves 3000 bytes at the chosen
     * URI and returns it as RESULT_OK (-1); that is why the imported file above is 3000 bytes.
     */
    private Object pick(String channel, int durationMs) {
        pickedMs = durationMs;
        FlutterEngine.Reply reply = dart.deliver(channel, "importCustom", null);
        assertEquals(21065, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        Uri uri = Uri.parse("content://media/ring.mp3");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[3000]));
        activity.onActivityResult(21065, -1, new Intent().setData(uri));
        // The import finishes on the looper of the activity's intentChannelHandler, not the main
        // looper; without draining it, the reply would not be done yet.
        shadowOf(activity.intentChannelHandler.handler.getLooper()).idle();
        return reply.result();
    }

    @Test
    public void deviceProbeAndCallRouteEventsReachDart() throws Exception {
        launch("show", "c1");
        FlutterEngine.Reply probe = dart.deliver(CALL, "deviceCapabilities", null);
        // The probe replies asynchronously, so this loop drains the main looper and sleeps for up
        // to 250 × 20 ms = 5 s, stopping once the reply is done.
        for (int i = 0; i < 250 && !probe.done; i++) {
            idle();
            Thread.sleep(20);
        }
        assertEquals(35, ((Map) probe.result()).get("sdk"));

        // Subscribes to the route event channel; after that, listener callbacks are sent to Dart
        // as event calls.
        dart.listen("renvevex.com.android/call_route", null);
        AudioManager.OnCommunicationDeviceChangedListener listener = (AudioManager.OnCommunicationDeviceChangedListener) activity.methodHandler.listener;
        listener.onCommunicationDeviceChanged(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build());
        listener.onCommunicationDeviceChanged(null);
        // A Bluetooth SCO device is reported by its type constant 7, and a null device (no
        // communication device) as -1.
        assertEquals(List.of(7, -1), sent("renvevex.com.android/call_route", "event"));
    }

    @Test
    public void addNewIncomingCallRingsOnTheAppsOwnAccountOrIsReportedBusy() {
        launch("show", "c1");
        TelecomManager telecom = activity.getSystemService(TelecomManager.class);
        // ALLOW_ALL lets the telecom service accept the incoming call, so a connection is created
        // and starts ringing.
        shadowOf(telecom).setCallRequestMode(CallRequestMode.ALLOW_ALL);
        // A null result is a success reply that carries no value.
        assertNull(dart.deliver(CALL, "addNewIncomingCall", Map.of("callId", "v1", "callerName", "Ravi", "callType", "video", "payloadJson", "{}")).envelope.result);
        PhoneAccount account = telecom.getPhoneAccount(shadowOf(telecom).getLastIncomingCall().phoneAccount);
        assertTrue(account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED | PhoneAccount.CAPABILITY_VIDEO_CALLING));
        assertEquals(PeppyConnectionService.class.getName(), account.getAccountHandle().getComponentName().getClassName());
        TelecomConnection video = (TelecomConnection) TelecomRingManager.connections.get("v1");
        assertEquals(Connection.STATE_RINGING, video.getState());
        // callType video gives video state 3, bidirectional (transmit 1 | receive 2).
        assertEquals(3, video.getVideoState());
        video.onReject();
        assertEquals(List.of(Map.of("callId", "v1")), sent(CALL, "telecomDeclined"));

        // DENY_ALL makes telecom refuse the call, which the activity reports to Dart as
        // telecomBusy.
        shadowOf(telecom).setCallRequestMode(CallRequestMode.DENY_ALL);
        dart.deliver(CALL, "addNewIncomingCall", Map.of("callId", "a1", "callType", "audio"));
        assertEquals("a1", ((Map) sent(CALL, "telecomBusy").get(0)).get("callId"));
        // A call without a callId is rejected with bad_args.
        assertEquals("bad_args", dart.deliver(CALL, "addNewIncomingCall", Map.of("callerName", "Ravi")).envelope.errorCode);
    }

    @Test
    public void stopRingerRetriesUntilTheRingerRingsForTheCall() {
        launch("show", "c1");
        FlutterEngine.Reply never = dart.deliver(CALL, "StopServiceRetry.execute", Map.of("callId", "r9", "attempts", 2));
        // No ringer is running for r9, so after its 2 attempts within 600 ms the retry gives up
        // and replies false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(false, never.result());
        FlutterEngine.Reply later = dart.deliver(CALL, "StopServiceRetry.execute", Map.of("callId", "r9", "attempts", 2));
        // The ringer for r9 starts after the request, so a later attempt finds it, stops it and
        // replies true.
        IncomingCallRingerService ringer = Robolectric.buildService(IncomingCallRingerService.class, new Intent().putExtra("callId", "r9")).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(true, later.result());
        assertTrue(shadowOf(ringer).isStoppedBySelf());
    }

    @Test
    public void diagnosticsSampleAndTrim_thenFinishingReleasesEveryHandler() {
        launch("show", "c1");
        dart.deliver(CALL, "BackgroundDiag.start", null);
        // Moving the clock past a minute lets the diagnostics take a sample.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        ((RenvevexApplication) activity.getApplication()).onTrimMemory(10);
        ((RenvevexApplication) activity.getApplication()).onTrimMemory(20);
        // Two trim callbacks (levels 10 and 20) give trimCount 1, so only one of the two levels is
        // counted. bgAt is still absent because the activity never went to the background.
        Map samples = (Map) dart.deliver(CALL, "BackgroundDiag.loadSamples", null).result();
        assertTrue(samples.containsKey("sampleAt") && !samples.containsKey("bgAt"));
        assertEquals(1, samples.get("trimCount"));
        // The plugin instance is taken from its channel's handler now, so it can still be checked
        // after teardown has unregistered it.
        LorriLioPlugin turns = (LorriLioPlugin) ((Z0.d_2) dart.handlers.get(LorriLioPlugin.CHANNEL)).handler;
        // A started session gives teardown an upload and a session to stop.
        dart.deliver(LorriLioPlugin.CHANNEL, "startSession", Map.of("callId", "c1"));
        activity.finish();
        // Destroying the activity must clear the telecom channel, unregister the receiver, remove
        // every listed channel handler and record a uiClosedAt time.
        controller.pause().stop().destroy();
        assertNull(TelecomRingManager.dartChannel);
        assertFalse(activity.receiverRegistered);
        for (String purpose : List.of("vibration", "ringtone", "speech_settings", "call_route", "events", "lorrilio")) {
            assertFalse(purpose, dart.handlers.containsKey("renvevex.com.android/" + purpose));
        }
        assertTrue(activity.getSharedPreferences("bg_diag", 0).getAll().keySet().stream().anyMatch(key -> key.endsWith(".uiClosedAt")));
        // the engine's plugin is detached: no channel, no uploads, its call's recording stopped
        assertFalse(turns.upload.active);
        assertNull(turns.session);
        // A new launch registers a new plugin instance, while the old one keeps no channel.
        launch("show", "c2");
        assertNotSame(turns, ((Z0.d_2) dart.handlers.get(LorriLioPlugin.CHANNEL)).handler);
        assertNull(turns.channel);
    }
}
