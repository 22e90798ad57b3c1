/*
 * Stands for media3's MediaSourceHolderSnapshot: the latest timeline of one playlist item.
 */
package app.player;

import app.media.MediaTimeline;

public final class SourceHolder {
    public MediaTimeline timeline = new MediaTimeline();
}
