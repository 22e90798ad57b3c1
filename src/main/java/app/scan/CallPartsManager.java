/*
 * Keeps the two call parts (HOST and USER) and decides when their readers and the person mask may be freed.
 * started (the UI is visible, set by MainActivity.onStart/onStop) and inUse (a call is scanned) keep them;
 * otherwise update posts MaintenanceTask kind 2 on handler, FREE_DELAY_MS later and not before idleUntil (the
 * readers are kept KEEP_AFTER_CALL_MS after a call). freed is set once that task has freed them, and cleared when
 * a call starts and loads the person mask (MaintenanceTask kind 3) off the main thread; endCall stops the call's parts.
 * register answers the Dart side on renvevex.com.android/scan: "execute" {callId, side, trackId} starts a side's
 * scanning of a flutter_webrtc local track (CallPart.execute, up to START_ATTEMPTS tries), "endCall" {callId}.
 */
package app.scan;

import app.call.ChannelResultHandler;
import app.call.MaintenanceTask;
import app.chat.share.CameraSide;
import app.chat.share.SharePayload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;

import com.cloudwebrtc.webrtc.video.LocalVideoTrack;

import flutter.MethodCall;
import flutter.MethodChannel;

public final class CallPartsManager {
    public static final long FREE_DELAY_MS = 30000L;
    public static final long KEEP_AFTER_CALL_MS = 60000L;
    public static final int START_ATTEMPTS = 20;

    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static final List<CallPart> parts = List.of(new CallPart(CameraSide.HOST), new CallPart(CameraSide.USER));
    public static volatile boolean started;
    public static volatile boolean inUse;
    public static volatile long idleUntil;
    public static volatile boolean freed;
    static final MaintenanceTask freeTask = new MaintenanceTask(2);

    private CallPartsManager() {
    }

    public static void register(Context context, MethodChannel channel) {
        Context app = context.getApplicationContext();
        channel.setMethodCallHandler((MethodCall call, b7.q result) -> {
            String callId = call.argument("callId");
            if ("execute".equals(call.method)) {
                String side = call.argument("side");
                SharePayload payload = new SharePayload(app.getFilesDir(), id -> {
                    LocalVideoTrack local = LocalVideoTrack.localTracks.get(id);
                    return local == null ? null : local.track;
                });
                part(CameraSide.valueOf(side)).execute(callId, payload, call.argument("trackId"),
                        (ChannelResultHandler) result, START_ATTEMPTS);
            } else if ("endCall".equals(call.method)) {
                endCall(callId);
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }

    public static CallPart part(CameraSide side) {
        return parts.get(side.ordinal());
    }

    public static synchronized void update() {
        handler.removeCallbacks(freeTask);
        if (started || inUse) {
            return;
        }
        long delay = Math.max(FREE_DELAY_MS, idleUntil - SystemClock.elapsedRealtime());
        handler.postDelayed(freeTask, delay);
    }

    /** True while a scanner has a frame in flight. */
    public static boolean isBusy() {
        for (CallPart part : parts) {
            FrameScanner scanner = part.scanner;
            if (scanner != null && scanner.busy.get()) return true;
        }
        return false;
    }

    /** Stops every part's scanning (the readers stay) and posts the free again. */
    public static void releaseAll() {
        for (CallPart part : parts) part.stop();
        update();
    }

    static void callStarted() {
        inUse = true;
        freed = false;
        update();
        new Thread(new MaintenanceTask(3), "person-mask").start();
    }

    /** The call ended: its parts stop scanning, and the readers are kept KEEP_AFTER_CALL_MS for the next call. */
    public static void endCall(String callId) {
        boolean scanning = false;
        for (CallPart part : parts) {
            if (callId.equals(part.callId)) part.stop();
            scanning |= part.scanner != null;
        }
        if (!scanning) {
            inUse = false;
            idleUntil = SystemClock.elapsedRealtime() + KEEP_AFTER_CALL_MS;
            Log.i("CallParts", "[CallParts] call " + callId + " ended: scanning stopped");
        }
        update();
    }
}
