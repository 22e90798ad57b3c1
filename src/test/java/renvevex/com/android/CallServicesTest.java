/*
 * Exercises IncomingCallRingerService and TaskWatchService under Robolectric, with shadowed media
 * players, Bluetooth and a main looper whose clock the tests move by hand. The ringer test follows
 * a custom ringtone through playback, restart after an error, restart after a stall and stop
 * through MaintenanceTask. The swipe tests check that removing the task during a call schedules a
 * stop about 90 seconds later only when the Flutter preference allows it, and that reopening
 * MainActivity cancels that stop.
 */
package renvevex.com.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.call.CallTestState;
import app.call.MaintenanceTask;
import app.call.SwipeExitManager;
import app.evidence.RingtoneSource;
import app.tasks.StartupTask;
import com.pravera.flutter_foreground_task.service.ForegroundService;

/** The ringer service and the swipe exit through TaskWatchService. */
@RunWith(RobolectricTestRunner.class)
public class CallServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Resets shared call state and gives every media source a 3000 ms duration so any player can
     * be prepared.
     */
    @Before
    public void setUp() {
        CallTestState.reset();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @Test
    public void ringerPlaysRestartsAfterErrorsAndStalls_andStops() throws Exception {
        File custom = new File(app.getFilesDir(), "ringtones/custom_ringtone");
        custom.getParentFile().mkdirs();
        // An empty file is enough for the preference "custom" to resolve to that file's URI.
        new FileOutputStream(custom).close();
        app.getSharedPreferences("peppy_ringtone", 0).edit().putString("selected", "custom").commit();
        assertEquals(Uri.fromFile(custom), RingtoneSource.uri(app, RingtoneSource.preference(app)));
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        // A shadow headset proxy lets the service pick up the headset, checked after start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);

        IncomingCallRingerService ringer = Robolectric.buildService(IncomingCallRingerService.class, new Intent().putExtra("callId", "r1")).create().startCommand(0, 1).get();
        // Idling the main looper lets the player start before it is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer first = ringer.player;
        assertTrue(first.isPlaying());
        assertSame(headset, IncomingCallRingerService.bluetoothHeadset);

        // An unknown media error makes the service build a new player playing the default
        // ringtone.
        shadowOf(first).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, ringer.player);
        assertTrue(ringer.useDefaultRingtone && ringer.player.isPlaying());

        MediaPlayer second = ringer.player;
        second.pause();
        // A paused player left for two seconds is treated as stalled and replaced by a new playing
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotSame(second, ringer.player);
        assertTrue(ringer.player.isPlaying());

        // Maintenance kind 0 stops the ringer, drops its player and clears the current call id.
        new MaintenanceTask(0).run();
        assertTrue(shadowOf(ringer).isStoppedBySelf());
        assertNull(ringer.player);
        assertNull(IncomingCallRingerService.currentCallId);

        // Kind 9 prewarms again, and one "Prewarm complete" line anywhere in the ringer log is
        // enough.
        new StartupTask(app, 9).invoke();
        assertTrue(ShadowLog.getLogsForTag("IncomingCallRinger").stream().anyMatch(log -> log.msg.equals("Prewarm complete")));
    }

    @Test
    public void swipeInACallStopsTheForegroundTask90sLaterOnlyWhenSwitchedOn() {
        SharedPreferences flutterPrefs = app.getSharedPreferences("FlutterSharedPreferences", 0);
        SharedPreferences swipe = app.getSharedPreferences("swipe_exit", 0);
        TaskWatchService watch = Robolectric.setupService(TaskWatchService.class);
        // With the preference unset, removing the task schedules nothing.
        watch.onTaskRemoved(null);
        assertFalse(swipe.contains("stop_at"));

        SwipeExitManager.swipeScheduled = false;
        flutterPrefs.edit().putBoolean("flutter.stop_fgs_on_swipe", true).commit();
        SwipeExitManager.inCall = true;
        watch.onTaskRemoved(null);
        // The stop time lies about 90 seconds ahead; 80 000 ms leaves room for clock drift during
        // the test.
        assertTrue(swipe.getLong("stop_at", 0) > System.currentTimeMillis() + 80_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(89));
        // At 89 seconds the stop is still pending.
        assertTrue(swipe.contains("stop_at"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(swipe.contains("stop_at"));
        // At 90 seconds the pending time is cleared and the foreground service is stopped before
        // the watch service itself.
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(TaskWatchService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void reopeningTheAppCancelsAPendingSwipeStop() {
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putBoolean("flutter.stop_fgs_on_swipe", true).commit();
        SwipeExitManager.inCall = true;
        Robolectric.setupService(TaskWatchService.class).onTaskRemoved(null);
        // Launching the activity before the 90 seconds pass cancels the pending stop, so after 91
        // seconds no service was stopped.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        assertFalse(app.getSharedPreferences("swipe_exit", 0).contains("stop_at"));
        assertNull(shadowOf(app).getNextStoppedService());
    }
}
