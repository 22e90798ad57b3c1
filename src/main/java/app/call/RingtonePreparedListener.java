/*
 * Starts a MediaPlayer once it is prepared. It sets full volume on both channels and starts
 * playback. For looping playback, it then hands the player, context and handler to
 * GpuSupport.watchLoop.
 */
package app.call;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

import kotlin.jvm.internal.Intrinsics;

public final class RingtonePreparedListener implements MediaPlayer.OnPreparedListener {
    public final boolean looping;
    public final Context context;
    public final Handler handler;

    public RingtonePreparedListener(boolean looping, Context context, Handler handler) {
        this.looping = looping;
        this.context = context;
        this.handler = handler;
    }

    @Override // android.media.MediaPlayer.OnPreparedListener
    public final void onPrepared(MediaPlayer mediaPlayer) {
        // Volume and start failures are ignored.
        try {
            mediaPlayer.setVolume(1.0f, 1.0f);
        } catch (Throwable th) {
        }
        try {
            mediaPlayer.start();
        } catch (Throwable th2) {
        }
        // Only looping playback is passed on to watchLoop; a non-looping player gets no further
        // handling here.
        if (this.looping) {
            Intrinsics.checkNotNull(mediaPlayer);
            GpuSupport.watchLoop(this.context, mediaPlayer, this.handler);
        }
    }
}
