/*
 * Stands for media3's HlsMediaSource as its playlist listener sees it: the source's playlist tracker.
 */
package app.playlist;

public final class PlaylistSource {
    public final PlaylistTracker tracker;

    public PlaylistSource(PlaylistTracker tracker) {
        this.tracker = tracker;
    }
}
