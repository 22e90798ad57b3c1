/*
 * Two companions under one name. For the ringer: watchLoop checks every 2 s that a looping ringtone
 * player still plays and has PiiTaskRunner kind 3 restart ringing if it stopped; restartRinging
 * restarts ringing for the current call after a player error, with the default ringtone; stop ends
 * ringing and, when asked, the ringer service. For the beauty filter: isSupported says whether the
 * GPU pipeline can run, which needs an arm64 device.
 */
package app.call;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import app.tasks2.PiiTaskRunner;
import renvevex.com.android.IncomingCallRingerService;

public final class GpuSupport {
    public static void watchLoop(Context context, MediaPlayer player, Handler handler) {
        if (context instanceof IncomingCallRingerService) {
            handler.postDelayed(new LoopWatch((IncomingCallRingerService) context, player, handler), 2000L);
        }
    }

    public static void restartRinging(Context context, String callId, boolean looping) {
        IncomingCallRingerService service = IncomingCallRingerService.instance;
        if (service == null || callId == null || !callId.equals(IncomingCallRingerService.currentCallId)) {
            return;
        }
        if (service.useDefaultRingtone) {
            // the default ringtone failed too: give up instead of restarting in a loop
            Log.w("IncomingCallRinger", "default ringtone failed too, ringing stopped callId=" + callId);
            service.stopRinging();
            return;
        }
        Log.i("IncomingCallRinger", "restart ringing with the default ringtone callId=" + callId);
        service.useDefaultRingtone = true;
        service.startRinging(looping);
    }

    public static void stop(boolean stopService) {
        IncomingCallRingerService service = IncomingCallRingerService.instance;
        if (service == null) {
            return;
        }
        service.stopRinging();
        if (stopService) {
            IncomingCallRingerService.currentCallId = null;
            service.stopForeground(true);
            service.stopSelf();
        }
    }

    public boolean isSupported(Context context) {
        for (String abi : Build.SUPPORTED_ABIS) {
            if ("arm64-v8a".equals(abi)) {
                return true;
            }
        }
        return false;
    }

    /** Re-checks a looping player until it is replaced; a stopped current player rings again. */
    static final class LoopWatch implements Runnable {
        final IncomingCallRingerService service;
        final MediaPlayer player;
        final Handler handler;

        LoopWatch(IncomingCallRingerService service, MediaPlayer player, Handler handler) {
            this.service = service;
            this.player = player;
            this.handler = handler;
        }

        @Override
        public void run() {
            if (service.player != player) {
                return;
            }
            boolean playing;
            try {
                playing = player.isPlaying();
            } catch (Throwable e) {
                playing = false;
            }
            if (playing) {
                handler.postDelayed(this, 2000L);
            } else {
                Log.w("IncomingCallRinger", "looping ringtone stopped, restarting");
                handler.post(new PiiTaskRunner(3, service, player));
            }
        }
    }
}
