/*
 * Rings for an incoming call. Started with the call id under KEY (and callerName), it runs in the
 * foreground with the call's notification, tracks the Bluetooth headset proxy and plays
 * RingtoneSource's ringtone in a loop through a MediaPlayer whose prepared and error listeners
 * start it and restart ringing after an error. The statics describe the current ringing for the
 * listeners and for GpuSupport, which stops or restarts it.
 */
package renvevex.com.android;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import app.call.BluetoothHeadsetListener;
import app.call.RingtoneErrorListener;
import app.call.RingtonePreparedListener;
import app.evidence.RingtoneSource;
import call.CallNotifications;

public class IncomingCallRingerService extends Service {
    public static final String KEY = "callId";
    /**
     * Set only by a started ringer and cleared only by that same instance in onDestroy.
     */
    public static volatile String currentCallId;
    /**
     * A static mirror of player for code outside this instance; it is cleared only while it still
     * points to this ringer's player.
     */
    public static volatile MediaPlayer fallbackPlayer;
    public static volatile BluetoothHeadset bluetoothHeadset;
    /** The running ringer, or null. */
    public static volatile IncomingCallRingerService instance;
    public MediaPlayer player;
    /** Set after a player error, so the restart plays the default ringtone instead. */
    public boolean useDefaultRingtone;
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing id stops the service at once, and START_NOT_STICKY keeps it
        // from being restarted without an intent.
        String callId = intent != null ? intent.getStringExtra(KEY) : null;
        if (callId == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The statics are set before the notification and ringing start, so the listeners created
        // below see this call's id.
        instance = this;
        currentCallId = callId;
        // Each new call first tries the chosen ringtone again, even if the last one failed.
        useDefaultRingtone = false;
        String callerName = intent.getStringExtra("callerName");
        try {
            // If going foreground fails, the failure is logged and ringing is still attempted.
            startForeground(CallNotifications.id(callId), CallNotifications.build(this, callId, callerName == null ? "Incoming call" : callerName));
        } catch (Throwable e) {
            Log.w("IncomingCallRinger", "startForeground failed: " + e);
        }
        // The headset proxy is requested once and kept across calls; the proxy arrives later
        // through BluetoothHeadsetListener, not here.
        if (bluetoothHeadset == null) {
            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    adapter.getProfileProxy(this, new BluetoothHeadsetListener(), BluetoothProfile.HEADSET);
                }
            } catch (Throwable e) {
                Log.w("IncomingCallRinger", "headset proxy failed: " + e);
            }
        }
        startRinging(true);
        return START_NOT_STICKY;
    }

    public void startRinging(boolean looping) {
        // Stopping first keeps at most one player alive per service.
        stopRinging();
        // After an error only the system default ringtone is used; otherwise RingtoneSource maps
        // the saved preference to a URI.
        Uri uri = useDefaultRingtone ? Settings.System.DEFAULT_RINGTONE_URI : RingtoneSource.uri(this, RingtoneSource.preference(this));
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mediaPlayer.setDataSource(this, uri);
            mediaPlayer.setLooping(looping);
            // prepareAsync returns before the player is ready, so playback starts in this listener
            // rather than in this method.
            mediaPlayer.setOnPreparedListener(new RingtonePreparedListener(looping, this, handler));
            mediaPlayer.setOnErrorListener(new RingtoneErrorListener(uri, looping, currentCallId, handler, this));
            // Both fields point to the new player before prepareAsync, so the listeners and
            // stopRinging can find it.
            player = mediaPlayer;
            fallbackPlayer = mediaPlayer;
            mediaPlayer.prepareAsync();
            Log.i("IncomingCallRinger", "ringing callId=" + currentCallId + " uri=" + uri);
        } catch (Throwable e) {
            Log.w("IncomingCallRinger", "startRinging failed uri=" + uri + ": " + e);
            // Only clears the fields when they hold this failed player, then releases it.
            if (player == mediaPlayer) {
                player = null;
                fallbackPlayer = null;
            }
            mediaPlayer.release();
        }
    }

    public void stopRinging() {
        MediaPlayer mediaPlayer = player;
        // Clearing the field first makes repeated calls harmless.
        player = null;
        if (mediaPlayer == null) {
            return;
        }
        if (fallbackPlayer == mediaPlayer) {
            fallbackPlayer = null;
        }
        try {
            // stop throws when the player never became prepared; that is ignored and the player is
            // still released.
            mediaPlayer.stop();
        } catch (Throwable e) {
        }
        mediaPlayer.release();
    }

    @Override
    public void onDestroy() {
        stopRinging();
        // A newer ringer may already have replaced the statics, so they are cleared only when they
        // still belong to this one.
        if (instance == this) {
            instance = null;
            currentCallId = null;
        }
        BluetoothHeadset headset = bluetoothHeadset;
        if (headset != null) {
            try {
                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headset);
            } catch (Throwable e) {
            }
            // Cleared so the next start requests a fresh headset proxy.
            bluetoothHeadset = null;
        }
        super.onDestroy();
    }
}
