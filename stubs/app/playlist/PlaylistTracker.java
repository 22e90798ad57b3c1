/*
 * Stands for media3's DefaultHlsPlaylistTracker: the media playlist bundles by URL, and a holder of
 * the source it serves.
 */
package app.playlist;

import android.net.Uri;

import app.common.Holder;
import app.streaming.PlaylistBundle;

import java.util.HashMap;

public final class PlaylistTracker {
    public Holder holder;
    public final HashMap<Uri, PlaylistBundle> bundles = new HashMap<>();
}
