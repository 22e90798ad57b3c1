/*
 * Handles errors from a ringtone MediaPlayer. It logs the error codes and URI. For looping
 * playback, it posts a kind-0 ServiceStopTask for its call id, which calls
 * GpuSupport.restartRinging, but only when two conditions hold: the failing player is still the
 * service's fallback player, and its call is still the current call.
 */
package app.call;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import renvevex.com.android.IncomingCallRingerService;

public final class RingtoneErrorListener implements MediaPlayer.OnErrorListener {
    public final Uri uri;
    public final boolean looping;
    public final String callId;
    public final Handler handler;
    public final Context context;

    public RingtoneErrorListener(Uri uri, boolean looping, String callId, Handler handler, Context context) {
        this.uri = uri;
        this.looping = looping;
        this.callId = callId;
        this.handler = handler;
        this.context = context;
    }

    @Override // android.media.MediaPlayer.OnErrorListener
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.w("IncomingCallRinger", "Fallback MediaPlayer error what=" + what + " extra=" + extra + " uri=" + this.uri);
        // These checks stop an old player, from an earlier call or one that has since been
        // replaced, from restarting ringing for whichever call is current now.
        if (this.looping && IncomingCallRingerService.fallbackPlayer == mediaPlayer && Intrinsics.areEqual(IncomingCallRingerService.currentCallId, this.callId)) {
            this.handler.post(new ServiceStopTask(0, this.context, this.callId));
        }
        // Returning true tells MediaPlayer the error was handled, so the completion listener is
        // not called afterwards.
        return true;
    }
}
