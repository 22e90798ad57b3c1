/*
 * Hosts the call screen and connects it to the rest of the app. Launch and new intents that carry
 * a pending call action become answer or decline calls on TelecomRingManager. It builds
 * picture-in-picture parameters with mute, audio-route and end-call buttons, and walks vendor
 * settings screens for background-start permission. Mute, speaker preference, audio route, source
 * rect and the auto-enter flag are fields that every PiP build reads, so they must be set before
 * PiP is entered or rebuilt. Lifecycle callbacks feed shared singletons such as SwipeExitManager,
 * CallPartsManager and BackgroundDiag, and onDestroy releases each channel handler and nulls its
 * field.
 */
package renvevex.com.android;

import speech.SpeechSettings;

import pip.AutoEnterPip;

import lockscreen.LockScreenCompat;

import kotlin.Result.Failure;
import kotlin.Pair;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;

import events.EventsHandler;

import app.tasks2.PiiTaskRunner;

import call.AudioRouteHandler;
import app.call.BackgroundDiag;
import app.call.BeautyPlugin;
import app.call.CallActionReceiver;
import call.CallResult;
import call.IntentChannelHandler;
import app.call.KeyguardDismissListener;
import app.call.ReceiverRegistration;
import call.PipCompat;
import app.call.ServiceStopTask;
import call.SpeechHandler;
import app.call.SwipeExitManager;
import app.call.TelecomConnection;
import app.call.TelecomRingManager;

import Q6.d_2;

import kotlin.ResultKt;

import app.scan.CallPartsManager;
import app.lorrilio.LorriLioPlugin;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.media.MediaCodecInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.view.WindowManager;

import flutter.FlutterEngine;
import flutter.MethodChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import messaging.MessageSender;

public final class MainActivity extends d_2 {
    /**
     * Static, so PiP mode changes from any instance go to whichever channel was last stored here;
     * while it is null the change is dropped.
     */
    public static MethodChannel pipChannel;
    public MethodChannel callChannel;
    public EventsHandler eventsHandler;
    public MessageSender methodHandler;
    public AudioRouteHandler audioRouteHandler;
    public SpeechHandler telecomHandler;
    public IntentChannelHandler intentChannelHandler;
    public SpeechSettings speechHandler;
    /**
     * isMuted and preferSpeaker are the values defaultPipParams passes into the PiP buttons.
     */
    public boolean isMuted;
    public boolean preferSpeaker = true;
    public boolean autoEnterPipEnabled;
    /**
     * Starts empty so the route label falls back to the speaker preference; it must never be null,
     * because the string switch in buildPipParams throws on null.
     */
    public String audioRoute = "";
    public boolean receiverRegistered;
    /**
     * While null, no source rect hint is set on the PiP params.
     */
    public Rect sourceRectHint;
    public final CallActionReceiver callActionReceiver = new CallActionReceiver(0);
    // Vendor screens for auto-start / background launch permissions, tried in order.
    public final List autoStartComponents = CollectionsKt.listOf(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"), new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"), new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"), new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"), new ComponentName("com.oplus.safecenter", "com.oplus.safecenter.startupapp.StartupAppListActivity"), new ComponentName("com.oplus.safecenter", "com.oplus.safecenter.permission.startup.startupApp.StartupAppListActivity"), new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"), new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"), new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"), new ComponentName("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"), new ComponentName("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"), new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"), new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"), new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"), new ComponentName("com.transsion.phonemaster", "com.cyin.himgr.autostart.AutoStartActivity"), new ComponentName("com.transsion.phonemanager", "com.itel.autobootmanager.activity.AutoBootMgrActivity"), new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"));
    // Vendor security apps launched when no specific screen resolves.
    public final List oemManagerPackages = CollectionsKt.listOf("com.miui.securitycenter", "com.vivo.imanager", "com.iqoo.secure", "com.coloros.phonemanager", "com.coloros.safecenter", "com.oplus.safecenter", "com.transsion.phonemaster", "com.transsion.phonemanager", "com.huawei.systemmanager", "com.oneplus.security");

    /**
     * PiP and the PictureInPictureParams builder used here need API 26 or later.
     */
    public static boolean isPipSupported() {
        return Build.VERSION.SDK_INT >= 26;
    }

    /**
     * Returns the highest achievable H.264 frame rate at width x height across the given codecs,
     * or null when no codec reports one. Each codec's lookup is wrapped, so a throw skips only
     * that codec, such as one that does not handle the type or has no video capabilities. Example:
     * codecs reporting upper bounds 30.0, 60.0 and nothing give 60.0; an empty list gives null.
     */
    public static final Double maxAvcFrameRate(ArrayList codecs, int width, int height) {
        Object result;
        ArrayList frameRates = new ArrayList();
        Iterator it = codecs.iterator();
        while (true) {
            boolean hasNext = it.hasNext();
            // Reset on every pass, so result stays null unless the max step below runs on at least
            // one collected rate.
            result = null;
            if (!hasNext) {
                break;
            }
            MediaCodecInfo mediaCodecInfo = (MediaCodecInfo) it.next();
            Object upper;
            try {
                Range<Double> achievableFrameRatesFor = mediaCodecInfo.getCapabilitiesForType("video/avc").getVideoCapabilities().getAchievableFrameRatesFor(width, height);
                upper = achievableFrameRatesFor != null ? achievableFrameRatesFor.getUpper() : null;
            } catch (Throwable th) {
                upper = ResultKt.createFailure(th);
            }
            if (upper instanceof Failure) {
                upper = null;
            }
            Double frameRate = (Double) upper;
            if (frameRate != null) {
                frameRates.add(frameRate);
            }
        }
        Iterator frameRateIterator = frameRates.iterator();
        if (frameRateIterator.hasNext()) {
            double maxRate = ((Number) frameRateIterator.next()).doubleValue();
            while (frameRateIterator.hasNext()) {
                maxRate = Math.max(maxRate, ((Number) frameRateIterator.next()).doubleValue());
            }
            result = Double.valueOf(maxRate);
        }
        return (Double) result;
    }

    /**
     * Uses a portrait 9:16 aspect with the current mute and speaker fields.
     */
    public static PictureInPictureParams defaultPipParams(MainActivity mainActivity) {
        return mainActivity.buildPipParams(9, 16, mainActivity.isMuted, mainActivity.preferSpeaker);
    }

    /**
     * Builds the PiP params from an aspect of width:height, three remote actions (mute toggle,
     * audio route, end call) that fire broadcasts back into this app, the optional source rect
     * hint and, on API 31+, the auto-enter flag. Example: buildPipParams(9, 16, true, false) with
     * audioRoute "" gives a 9:16 window whose first button is titled "Muted" and whose route
     * button reads "Earpiece".
     */
    public final PictureInPictureParams buildPipParams(int width, int height, boolean muted, boolean speakerPreferred) {
        List actions;
        String routeLabel;
        PictureInPictureParams.Builder builder = PipCompat.createBuilder();
        if (Build.VERSION.SDK_INT >= 26) {
            PipCompat.setAspectRatio(builder, new Rational(width, height));
            if (Build.VERSION.SDK_INT < 26) {
                actions = EmptyList.INSTANCE;
            } else {
                // The mute button's icon, title and description all follow the muted argument, so
                // the button shows the current state and describes the toggle it performs.
                int muteIcon = muted ? 2131165360 : 2131165361;
                String muteTitle = muted ? "Muted" : "Mic on";
                String muteDescription = muted ? "Unmute microphone" : "Mute microphone";
                // A known current route wins; any other value, including the empty default, falls
                // back to the speakerPreferred argument.
                switch (this.audioRoute) {
                    case "speaker":
                        routeLabel = "Speaker";
                        break;
                    case "earpiece":
                        routeLabel = "Earpiece";
                        break;
                    case "wired":
                        routeLabel = "Headset";
                        break;
                    case "bluetooth":
                        routeLabel = "Bluetooth";
                        break;
                    default:
                        routeLabel = speakerPreferred ? "Speaker" : "Earpiece";
                        break;
                }
                PipCompat.prepareRemoteAction();
                // Each action gets its own broadcast action string and request code (101, 102,
                // 103), which keeps the three pending intents apart.
                RemoteAction muteAction = PipCompat.createMuteAction(Icon.createWithResource(this, muteIcon), muteTitle, muteDescription, createActionPendingIntent(this, "renvevex.com.android.PIP_ACTION_MUTE", 101));
                PipCompat.prepareRemoteAction();
                RemoteAction speakerAction = PipCompat.createSpeakerAction(Icon.createWithResource(this, 2131165358), routeLabel, createActionPendingIntent(this, "renvevex.com.android.PIP_ACTION_SPEAKER", 102));
                PipCompat.prepareRemoteAction();
                actions = CollectionsKt.listOf(muteAction, speakerAction, PipCompat.createEndCallAction(Icon.createWithResource(this, 2131165359), createActionPendingIntent(this, "renvevex.com.android.PIP_ACTION_END_CALL", 103)));
            }
            PipCompat.setActions(builder, actions);
            Rect rect = this.sourceRectHint;
            if (rect != null) {
                PipCompat.setSourceRectHint(builder, rect);
            }
        }
        // Auto-enter on API 31+ takes the place of the manual entry that onPause and
        // onUserLeaveHint perform on older releases.
        if (Build.VERSION.SDK_INT >= 31) {
            AutoEnterPip.setAutoEnterEnabled(builder, this.autoEnterPipEnabled);
            AutoEnterPip.applyApi31Defaults(builder);
        }
        return builder.build();
    }

    /**
     * Tries the most specific screen first and reports which path opened: "specific_activity",
     * then "oem_manager", then "app_details", or "none" if even the app details page fails. A
     * start that throws falls through to the next option instead of failing the call.
     */
    public final String openAutoStartSettings() {
        Intent autoStartIntent = findAutoStartIntent();
        if (autoStartIntent != null) {
            try {
                startActivity(autoStartIntent);
                return "specific_activity";
            } catch (Throwable th) {
            }
        }
        Intent oemManagerIntent = findOemManagerIntent();
        if (oemManagerIntent != null) {
            try {
                startActivity(oemManagerIntent);
                return "oem_manager";
            } catch (Throwable th) {
            }
        }
        return openAppSettings() ? "app_details" : "none";
    }

    /**
     * Acts only when the intent carries a pendingCallAction and a non-empty callId, and ignores
     * anything else. "join" and "show" get only the lock-screen preparation. "accept" and
     * "decline" then go to the live connection or are posted to TelecomRingManager.
     */
    public final void handleCallIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getStringExtra("pendingCallAction");
        if (action == null) {
            return;
        }
        String callId = intent.getStringExtra("callId");
        if (callId == null || callId.length() == 0) {
            return;
        }
        // Accept, join and show bring the call UI up over the lock screen first.
        if (action.equals("accept") || action.equals("join") || action.equals("show")) {
            try {
                // API 27+ uses the activity lock-screen methods; older releases set the matching
                // window flags instead.
                if (Build.VERSION.SDK_INT >= 27) {
                    LockScreenCompat.setShowWhenLocked(this);
                    LockScreenCompat.setTurnScreenOn(this);
                } else {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                }
                KeyguardManager keyguardManager = null;
                Object systemService = getSystemService("keyguard");
                if (systemService instanceof KeyguardManager) {
                    keyguardManager = (KeyguardManager) systemService;
                }
                // requestDismissKeyguard is only called while the keyguard is locked, on API 26+,
                // and the listener receives the outcome.
                if (keyguardManager != null && keyguardManager.isKeyguardLocked() && Build.VERSION.SDK_INT >= 26) {
                    keyguardManager.requestDismissKeyguard(this, new KeyguardDismissListener());
                }
            } catch (Throwable th) {
                // A failure while preparing the lock screen is only logged, so the accept still
                // goes through.
                Log.w("MainActivity", "prepareForCallOverKeyguard failed", th);
            }
        }
        switch (action) {
            case "accept": {
                if (callId.length() != 0) {
                    // Records the callId as tapped. The set is cleared once it grows past 64
                    // entries to bound it, so with 65 ids stored the next accept leaves only the
                    // new one.
                    ConcurrentHashMap.KeySetView tapCallIds = TelecomRingManager.tapCallIds;
                    if (tapCallIds.size() > 64) {
                        tapCallIds.clear();
                    }
                    tapCallIds.add(callId);
                }
                // A live Telecom connection is answered directly; otherwise the answer is posted
                // with the intent's payloadJson, or "" when that extra is absent.
                TelecomConnection telecomConnection = (TelecomConnection) TelecomRingManager.connections.get(callId);
                if (telecomConnection != null) {
                    telecomConnection.onAnswer();
                    break;
                }
                String payloadJson = intent.getStringExtra("payloadJson");
                TelecomRingManager.onAnswered(callId, payloadJson == null ? "" : payloadJson, null);
                break;
            }
            case "decline": {
                // Same split as accept: a live connection is rejected, otherwise the decline is
                // posted.
                TelecomConnection telecomConnection = (TelecomConnection) TelecomRingManager.connections.get(callId);
                if (telecomConnection != null) {
                    telecomConnection.onReject();
                    break;
                }
                TelecomRingManager.onDeclined(callId);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri data;
        IntentChannelHandler intentChannelHandler = this.intentChannelHandler;
        if (intentChannelHandler != null && requestCode == 21065) {
            if (intent != null) {
                data = intent.getData();
            } else {
                data = null;
            }
            if (resultCode == RESULT_OK && data != null) {
                intentChannelHandler.handler.post(new PiiTaskRunner(7, intentChannelHandler, data));
                return;
            }
            Map cancelledReply = MapsKt.mapOf(new Pair("ok", Boolean.FALSE), new Pair("reason", "cancelled"));
            CallResult result = intentChannelHandler.pendingResult;
            if (result == null) {
                return;
            }
            // Cleared before replying so the same pending result is never answered twice.
            intentChannelHandler.pendingResult = null;
            result.success(cancelledReply);
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ServiceStopTask serviceStopTask = SwipeExitManager.pendingStop;
        if (serviceStopTask != null) {
            SwipeExitManager.handler.removeCallbacks(serviceStopTask);
        }
        SwipeExitManager.pendingStop = null;
        SwipeExitManager.swipeScheduled = false;
        SwipeExitManager.inCall = false;
        // Failures here and in startService are captured and discarded so onCreate always reaches
        // handleCallIntent.
        try {
            getSharedPreferences("swipe_exit", MODE_PRIVATE).edit().remove("stop_at").apply();
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
        try {
            startService(new Intent(this, TaskWatchService.class));
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
        handleCallIntent(getIntent());
    }

    /**
     * Called by the FlutterActivity from onCreate: creates every channel handler on its own channel
     * (renvevex.com.android/<purpose>), makes the call channel TelecomRingManager's Dart channel,
     * creates the LorriLio and beauty plugins and registers the PiP button receiver.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        pipChannel = new MethodChannel(flutterEngine, "renvevex.com.android/pip");
        pipChannel.setMethodCallHandler(new MainChannelHandler(this, true));
        this.callChannel = new MethodChannel(flutterEngine, "renvevex.com.android/call");
        this.callChannel.setMethodCallHandler(new MainChannelHandler(this, false));
        TelecomRingManager.appContext = getApplicationContext();
        TelecomRingManager.dartChannel = this.callChannel;
        this.eventsHandler = new EventsHandler(new b7.j_2(flutterEngine, "renvevex.com.android/events"));
        this.methodHandler = new MessageSender(this, new b7.j_2(flutterEngine, "renvevex.com.android/call_route"));
        this.audioRouteHandler = new AudioRouteHandler(this, new MethodChannel(flutterEngine, "renvevex.com.android/vibration"));
        this.telecomHandler = new SpeechHandler(new MethodChannel(flutterEngine, "renvevex.com.android/speech_recognizer"));
        this.intentChannelHandler = new IntentChannelHandler(this, new MethodChannel(flutterEngine, "renvevex.com.android/ringtone"));
        this.speechHandler = new SpeechSettings(new MethodChannel(flutterEngine, "renvevex.com.android/speech_settings"));
        new BeautyPlugin(getApplicationContext(), new MethodChannel(flutterEngine, "renvevex.com.android/beauty"));
        new LorriLioPlugin(this, flutterEngine);
        CallPartsManager.register(this, new MethodChannel(flutterEngine, "renvevex.com.android/scan"));
        IntentFilter filter = new IntentFilter("renvevex.com.android.PIP_ACTION_MUTE");
        filter.addAction("renvevex.com.android.PIP_ACTION_SPEAKER");
        filter.addAction("renvevex.com.android.PIP_ACTION_END_CALL");
        if (Build.VERSION.SDK_INT >= 33) {
            ReceiverRegistration.register(this, this.callActionReceiver, filter);
        } else {
            registerReceiver(this.callActionReceiver, filter);
        }
        this.receiverRegistered = true;
    }

    @Override
    public final void onDestroy() {
        // The close record and SwipeExitManager.onSwipe run only for a real finish, not for a
        // configuration change. Every handler is then released and its field nulled, and the
        // shared TelecomRingManager.dartChannel is cleared.
        if (isFinishing() && !isChangingConfigurations()) {
            if (BackgroundDiag.active) {
                try {
                    Context applicationContext = getApplicationContext();
                    // The timestamp key includes this process id, so records from different
                    // processes stay apart.
                    applicationContext.getSharedPreferences("bg_diag", MODE_PRIVATE).edit().putLong(BackgroundDiag.key(android.os.Process.myPid(), "uiClosedAt"), System.currentTimeMillis()).apply();
                } catch (Throwable th) {
                    ResultKt.createFailure(th);
                }
            }
            SwipeExitManager.onSwipe(this);
        }
        if (this.receiverRegistered) {
            // Unregistering a receiver that is not registered throws; that is ignored and the flag
            // is reset either way.
            try {
                unregisterReceiver(this.callActionReceiver);
            } catch (Throwable th) {
            }
            this.receiverRegistered = false;
        }
        SpeechHandler speechHandler = this.telecomHandler;
        if (speechHandler != null) {
            SpeechRecognizer speechRecognizer = speechHandler.recognizer;
            if (speechRecognizer != null) {
                speechRecognizer.destroy();
            }
            speechHandler.recognizer = null;
        }
        this.telecomHandler = null;
        this.callChannel = null;
        EventsHandler eventsHandler = this.eventsHandler;
        if (eventsHandler != null) {
            eventsHandler.release();
        }
        this.eventsHandler = null;
        MessageSender methodHandler = this.methodHandler;
        if (methodHandler != null) {
            // Cancels the stream and clears its channel so no events go out after destroy.
            methodHandler.onCancel(null);
            b7.j_2 streamChannel = methodHandler.streamChannel;
            if (streamChannel != null) {
                streamChannel.a(null);
            }
            methodHandler.streamChannel = null;
        }
        this.methodHandler = null;
        AudioRouteHandler audioRouteHandler = this.audioRouteHandler;
        if (audioRouteHandler != null) {
            audioRouteHandler.cancelStop();
            audioRouteHandler.stopVibration();
            MethodChannel methodChannel = audioRouteHandler.methodChannel;
            if (methodChannel != null) {
                methodChannel.setMethodCallHandler(null);
            }
            audioRouteHandler.methodChannel = null;
        }
        this.audioRouteHandler = null;
        SpeechSettings speechSettings = this.speechHandler;
        if (speechSettings != null) {
            MethodChannel methodChannel = speechSettings.channel;
            if (methodChannel != null) {
                methodChannel.setMethodCallHandler(null);
            }
            speechSettings.channel = null;
        }
        this.speechHandler = null;
        IntentChannelHandler intentChannelHandler = this.intentChannelHandler;
        if (intentChannelHandler != null) {
            intentChannelHandler.release();
        }
        this.intentChannelHandler = null;
        TelecomRingManager.dartChannel = null;
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // Intents delivered to the running activity get the same call-action handling as the
        // launch intent in onCreate.
        super.onNewIntent(intent);
        handleCallIntent(intent);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Before Android 12 there is no auto-enter, so PiP is entered by hand.
        if (this.autoEnterPipEnabled && isPipSupported() && Build.VERSION.SDK_INT < 31 && !isInPictureInPictureMode() && !isFinishing() && !isChangingConfigurations()) {
            try {
                PipCompat.enterPictureInPicture(this, defaultPipParams(this));
            } catch (Throwable th) {
            }
        }
    }

    @Override
    public final void onPictureInPictureModeChanged(boolean inPictureInPicture) {
        // Forwards the new PiP state to the Dart side as "onPipModeChanged" on Android 7; from
        // Android 8 the overload that takes a Configuration does it and reaches this one through super.
        super.onPictureInPictureModeChanged(inPictureInPicture);
        MethodChannel methodChannel = pipChannel;
        if (Build.VERSION.SDK_INT < 26 && methodChannel != null) {
            methodChannel.invokeMethod("onPipModeChanged", Boolean.valueOf(inPictureInPicture), null);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // started tracks whether the UI is visible, and update runs right after each change so
        // CallPartsManager acts on the new value.
        CallPartsManager.started = true;
        CallPartsManager.update();
    }

    @Override
    public final void onStop() {
        super.onStop();
        CallPartsManager.started = false;
        CallPartsManager.update();
    }

    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Same manual PiP entry as onPause, triggered when the user leaves the app; errors are
        // ignored.
        if (this.autoEnterPipEnabled && isPipSupported() && Build.VERSION.SDK_INT < 31 && !isInPictureInPictureMode()) {
            try {
                PipCompat.enterPictureInPicture(this, defaultPipParams(this));
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Returns the first component in list order that resolves on this device, with the new-task
     * flag added, or null. A lookup that throws just moves on to the next entry.
     */
    public final Intent findAutoStartIntent() {
        for (ComponentName componentName : (List<ComponentName>) this.autoStartComponents) {
            try {
                Intent intent = new Intent().setComponent(componentName);
                if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
            } catch (Throwable th) {
            }
        }
        return null;
    }

    /**
     * Returns the launch intent of the first listed package that has one, with the new-task flag
     * added, or null when none does.
     */
    public final Intent findOemManagerIntent() {
        for (String packageName : (List<String>) this.oemManagerPackages) {
            try {
                Intent launchIntentForPackage = getPackageManager().getLaunchIntentForPackage(packageName);
                if (launchIntentForPackage != null) {
                    return launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
            } catch (Throwable th) {
            }
        }
        return null;
    }

    /**
     * Opens this app's system details page, and returns false if starting it throws.
     */
    public final boolean openAppSettings() {
        try {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        } catch (Throwable th) {
            return false;
        }
    }

    @Override
    public final void onPictureInPictureModeChanged(boolean inPictureInPicture, Configuration configuration) {
        super.onPictureInPictureModeChanged(inPictureInPicture, configuration);
        MethodChannel methodChannel = pipChannel;
        if (methodChannel != null) {
            methodChannel.invokeMethod("onPipModeChanged", Boolean.valueOf(inPictureInPicture), null);
        }
    }

    /**
     * Builds a broadcast limited to this app's package. Because of the update-current flag, a
     * later call with the same request code and action refreshes the existing pending intent.
     */
    public static final PendingIntent createActionPendingIntent(MainActivity mainActivity, String action, int requestCode) {
        Intent intent = new Intent(action).setPackage(mainActivity.getPackageName());
        return PendingIntent.getBroadcast(mainActivity, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
