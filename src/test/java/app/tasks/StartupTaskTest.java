/*
 * Runs StartupTask with the application and a numeric kind and checks each kind's result. Kinds 0
 * and 1 return the session DataStore files and kind 2 flips the CallEngine flags. Kind 3 prewarms
 * the incoming-call ringer, and is checked after an earlier prewarm thread has finished and logged
 * its failure.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import app.call.CallEngine;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class StartupTaskTest {
    /**
     * Returns the newest ringer log line; it fails if nothing was logged under that tag.
     */
    static String lastRingerLog() {
        var logs = ShadowLog.getLogsForTag("IncomingCallRinger");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void startupTasksPrepareStoresEngineAndRingtone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File sessions = new File(app.getFilesDir(), "datastore/firebaseSessions");
        sessions.getParentFile().mkdirs();
        // A plain one-byte file sits where the directory should be, so kind 0 must replace it with
        // a directory.
        Files.write(sessions.toPath(), new byte[]{1});
        assertEquals(new File(sessions, "sessionConfigsDataStore.data"), new StartupTask(app, 0).invoke());
        assertTrue(sessions.isDirectory());
        assertEquals(new File(sessions, "sessionDataStore.data"), new StartupTask(app, 1).invoke());

        CallEngine.ready = false;
        CallEngine.loading = true;
        // Kind 2 returns Unit and leaves ready set and loading cleared, whatever they were before.
        assertSame(kotlin.Unit.INSTANCE, new StartupTask(app, 2).invoke());
        assertTrue(CallEngine.ready);
        assertFalse(CallEngine.loading);

        // the app start's ringtone pre-warm could not play the default ringtone yet; now it can
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("ringer-prewarm")) thread.join();
        assertTrue(lastRingerLog().startsWith("prewarm() failed: "));
        // Registering media info for the default ringtone lets the shadow player prepare it, so
        // the second prewarm can succeed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
        new StartupTask(app, 3).invoke();
        assertEquals("Prewarm complete", lastRingerLog());
    }
}
