/*
 * Stands for an HLS multivariant playlist entry: the URL of one media playlist.
 */
package app.playlist;

import android.net.Uri;

public final class PlaylistItem {
    public final Uri uri;

    public PlaylistItem(Uri uri) {
        this.uri = uri;
    }
}
