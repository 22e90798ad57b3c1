/*
 * Stands for media3's PlaylistTimeline: one child timeline per playlist item, whose periods it holds
 * in order.
 */
package app.player;

import app.media.MediaTimeline;

public final class CompositeTimeline extends MediaTimeline {
    public final MediaTimeline[] timelines;

    public CompositeTimeline(MediaTimeline... timelines) {
        this.timelines = timelines;
        for (MediaTimeline child : timelines) {
            periodPositions.putAll(child.periodPositions);
        }
    }
}
