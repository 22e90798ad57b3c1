/*
 * Answers Dart's calls on MainActivity's pip and call channels. Each method reaches a public entry
 * point of the app that nothing else starts and is named after it:
 *  pip:  isPipSupported; buildPipParams {width, height, muted, speakerPreferred} (the params are
 *        set on the activity); isMuted, preferSpeaker, autoEnterPipEnabled, audioRoute (values) and
 *        sourceRectHint ([left, top, right, bottom] or null) set the PiP fields.
 *  call: openAutoStartSettings; releaseAllLeaked {keepCallId}; SwipeExitManager.inCall (bool);
 *        BackgroundDiag.start; BackgroundDiag.loadSamples {pid}; StopServiceRetry.execute
 *        {callId, attempts}; deviceCapabilities (PiiTaskRunner kind 4 on a worker thread);
 *        addNewIncomingCall {callId, callerName, callType, payloadJson} reports the call to Telecom
 *        on the app's PhoneAccount, which creates it through PeppyConnectionService.
 */
package renvevex.com.android;

import android.graphics.Rect;
import android.os.Bundle;
import android.telecom.TelecomManager;

import java.util.List;

import app.call.BackgroundDiag;
import app.call.ChannelResultHandler;
import app.call.StopServiceRetry;
import app.call.SwipeExitManager;
import app.call.TelecomRingManager;
import app.tasks2.PiiTaskRunner;
import call.CallNotifications;
import flutter.MethodCall;
import flutter.MethodCallHandler;

/**
 * One class serves two channels; the pip flag picks which set of method names it answers.
 */
public final class MainChannelHandler implements MethodCallHandler {
    public final MainActivity activity;
    /** True for the pip channel, false for the call channel. */
    public final boolean pip;

    public MainChannelHandler(MainActivity activity, boolean pip) {
        this.activity = activity;
        this.pip = pip;
    }

    @Override
    public void onMethodCall(MethodCall call, b7.q result) {
        try {
            // Each branch returns true once it has answered or handed off the result, and false
            // for an unknown name, which falls through to notImplemented.
            if (pip ? pipCall(call, result) : callCall(call, result)) {
                return;
            }
        } catch (ClassCastException | NullPointerException e) {
            // Bad argument types and missing values, such as a Boolean argument sent as null and
            // then unboxed, end up here as "bad_args" with the method name and exception text.
            result.error("bad_args", call.method + ": " + e, null);
            return;
        }
        result.notImplemented();
    }

    private boolean pipCall(MethodCall call, b7.q result) {
        switch (call.method) {
            case "isPipSupported":
                result.success(MainActivity.isPipSupported());
                return true;
            case "buildPipParams":
                if (!MainActivity.isPipSupported()) {
                    result.error("unsupported", "picture-in-picture needs API 26", null);
                    return true;
                }
                // Width and height are read as Number so either integer size from the codec works;
                // the params are set on the activity at once.
                activity.setPictureInPictureParams(activity.buildPipParams(((Number) call.argument("width")).intValue(), ((Number) call.argument("height")).intValue(), (Boolean) call.argument("muted"), (Boolean) call.argument("speakerPreferred")));
                result.success(null);
                return true;
            case "isMuted":
                // These setters only store the value on the activity; they break out to the shared
                // success answer below.
                activity.isMuted = (Boolean) call.arguments;
                break;
            case "preferSpeaker":
                activity.preferSpeaker = (Boolean) call.arguments;
                break;
            case "autoEnterPipEnabled":
                activity.autoEnterPipEnabled = (Boolean) call.arguments;
                break;
            case "audioRoute":
                // Null is stored as "", so the route field is never null.
                activity.audioRoute = call.arguments == null ? "" : (String) call.arguments;
                break;
            case "sourceRectHint": {
                List rect = (List) call.arguments;
                // Expects [left, top, right, bottom], e.g. [0, 0, 640, 360] gives a 640 by 360
                // rect; null clears the hint.
                activity.sourceRectHint = rect == null ? null : new Rect(((Number) rect.get(0)).intValue(), ((Number) rect.get(1)).intValue(), ((Number) rect.get(2)).intValue(), ((Number) rect.get(3)).intValue());
                break;
            }
            default:
                return false;
        }
        result.success(null);
        return true;
    }

    private boolean callCall(MethodCall call, b7.q result) {
        switch (call.method) {
            case "openAutoStartSettings":
                result.success(activity.openAutoStartSettings());
                return true;
            case "releaseAllLeaked": {
                String keep = call.argument("keepCallId");
                // A missing keepCallId is passed as "".
                result.success(TelecomRingManager.releaseAllLeaked(keep == null ? "" : keep));
                return true;
            }
            case "SwipeExitManager.inCall":
                SwipeExitManager.inCall = (Boolean) call.arguments;
                result.success(null);
                return true;
            case "BackgroundDiag.start":
                BackgroundDiag.start(activity);
                result.success(null);
                return true;
            case "BackgroundDiag.loadSamples": {
                Number pid = call.argument("pid");
                // Without a pid the app's own process is sampled.
                result.success(BackgroundDiag.loadSamples(activity, pid != null ? pid.intValue() : android.os.Process.myPid()));
                return true;
            }
            case "StopServiceRetry.execute": {
                String callId = call.argument("callId");
                Number attempts = call.argument("attempts");
                if (callId == null || callId.length() == 0) {
                    result.error("bad_args", "callId is required", null);
                    return true;
                }
                // once the ringer is stopped the call's notification goes too
                new StopServiceRetry().execute(activity.getApplicationContext(), callId, (id, stopped) -> {
                    if (stopped) {
                        CallNotifications.cancel(activity.getApplicationContext(), id);
                    }
                }, (ChannelResultHandler) result, attempts != null ? attempts.intValue() : 5);
                return true;
            }
            case "addNewIncomingCall": {
                String callId = call.argument("callId");
                if (callId == null || callId.length() == 0) {
                    result.error("bad_args", "callId is required", null);
                    return true;
                }
                Bundle callExtras = new Bundle();
                // The call data travels inside EXTRA_INCOMING_CALL_EXTRAS, so the connection
                // service receives it with the incoming-call request.
                callExtras.putString("peppyCallId", callId);
                callExtras.putString("peppyCallerName", call.argument("callerName"));
                callExtras.putString("peppyCallType", call.argument("callType"));
                callExtras.putString("peppyPayloadJson", call.argument("payloadJson"));
                Bundle extras = new Bundle();
                extras.putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, callExtras);
                try {
                    // The PhoneAccount is registered before each report, and its handle is what
                    // the call is reported on.
                    activity.getSystemService(TelecomManager.class).addNewIncomingCall(PeppyConnectionService.registerPhoneAccount(activity), extras);
                } catch (SecurityException e) {
                    // A SecurityException from Telecom is reported as a "telecom" error; other
                    // exceptions are not caught here.
                    result.error("telecom", e.getMessage(), null);
                    return true;
                }
                result.success(null);
                return true;
            }
            case "deviceCapabilities":
                // Runs off the main thread, so the result is handed to PiiTaskRunner, which
                // answers it when the probe finishes.
                new Thread(new PiiTaskRunner(4, activity, result), "device-probe").start();
                return true;
            default:
                return false;
        }
    }
}
