/*
 * The scanning part of one camera side (HOST = this phone's camera, USER = the remote video). It keeps the side's
 * engine clients across calls (resources: text and QR readers; holder: the QR session) and, during a call, one
 * FrameScanner fed by the side's video track. execute starts it for a call once the track is there, retrying
 * every RETRY_MS (DelayedTask kind 1) while attempts remain, and answers the channel result true or false.
 */
package app.scan;

import app.call.ChannelResultHandler;
import app.call.DelayedTask;
import app.chat.share.CameraSide;
import app.chat.share.FrameSaver;
import app.chat.share.SharePayload;

import android.util.Log;

import org.webrtc.VideoTrack;

public final class CallPart {
    public static final long RETRY_MS = 500L;

    public final CameraSide side;
    public final OcrReader resources;
    public final ResourceHolder holder;
    public volatile FrameScanner scanner;
    public volatile VideoTrack track;
    public volatile String callId;

    public CallPart(CameraSide side) {
        this.side = side;
        this.resources = new OcrReader();
        this.holder = new ResourceHolder(resources.qrReader);
    }

    public void execute(String callId, SharePayload payload, String text, ChannelResultHandler result, int attemptsLeft) {
        VideoTrack found = payload.tracks.invoke(text);
        if (found == null) {
            if (attemptsLeft > 0) {
                CallPartsManager.handler.postDelayed(new DelayedTask(this, callId, payload, text, result, attemptsLeft), RETRY_MS);
                return;
            }
            Log.w("CallParts", "[CallParts] " + side.name() + ": no video track " + text + " for call " + callId);
            if (result != null) result.success(Boolean.FALSE);
            return;
        }
        start(callId, new FrameSaver(payload.filesDir, callId), found);
        if (result != null) result.success(Boolean.TRUE);
    }

    /** Scans the track for the call, replacing any earlier scanner of this side. */
    public synchronized void start(String callId, FrameSaver saver, VideoTrack track) {
        stop();
        FrameScanner next = new FrameScanner(side, holder, resources, saver);
        this.callId = callId;
        this.track = track;
        this.scanner = next;
        track.addSink(next.listener);
        Log.i("CallParts", "[CallParts] " + side.name() + " scans track " + track.id() + " of call " + callId);
        CallPartsManager.callStarted();
    }

    /** Detaches the scanner from its track and ends its worker; the readers stay open. */
    public synchronized void stop() {
        FrameScanner current = scanner;
        if (current == null) return;
        current.stopped = true;
        if (track != null) track.removeSink(current.listener);
        current.executor.shutdown();
        scanner = null;
        track = null;
        callId = null;
    }
}
