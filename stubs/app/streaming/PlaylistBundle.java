/*
 * Stands for media3 DefaultHlsPlaylistTracker's MediaPlaylistBundle: one media playlist, loaded on
 * the loader executor. refresh loads it now, or, before the target duration of the last load has
 * passed, schedules the load (TaskDispatcher kind 16) with loadPending set.
 */
package app.streaming;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import app.task.TaskDispatcher;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

public final class PlaylistBundle {
    public final Uri playlistUrl;
    public final Handler handler;
    public final Executor loader;
    public boolean loadPending;
    public long earliestNextLoadTimeMs;
    public volatile String playlist;
    public volatile Exception loadError;
    public volatile int loadCount;

    public PlaylistBundle(Uri playlistUrl, Handler handler, Executor loader) {
        this.playlistUrl = playlistUrl;
        this.handler = handler;
        this.loader = loader;
    }

    /** loadPlaylist; delta updates are not asked for by this stand-in. */
    public void refresh(boolean allowDeltaUpdates) {
        long now = SystemClock.elapsedRealtime();
        if (now < earliestNextLoadTimeMs) {
            loadPending = true;
            handler.postDelayed(new TaskDispatcher(16, this, playlistUrl), earliestNextLoadTimeMs - now);
        } else {
            load(playlistUrl);
        }
    }

    /** loadPlaylistImmediately */
    public void load(Uri uri) {
        loader.execute(() -> {
            try (InputStream in = new URL(uri.toString()).openStream()) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                long targetMs = 0;
                for (String line : text.split("\n")) {
                    if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                        targetMs = Long.parseLong(line.substring(22).trim()) * 1000;
                    }
                }
                playlist = text;
                earliestNextLoadTimeMs = SystemClock.elapsedRealtime() + targetMs;
            } catch (Exception e) {
                loadError = e;
            }
            loadCount++;
        });
    }
}
