/*
 * Stands for media3's ExoPlayerImplInternal.PlaybackInfoUpdate: the acknowledged operations, an
 * optional position discontinuity and the new playback info (an app.player.PlaybackInfo).
 */
package app.shared;

public final class PlaybackInfoUpdate {
    public final Object playbackInfo;
    public int operationAcks;
    public boolean positionDiscontinuity;
    public int discontinuityReason;

    public PlaybackInfoUpdate(Object playbackInfo, int operationAcks, boolean positionDiscontinuity, int discontinuityReason) {
        this.playbackInfo = playbackInfo;
        this.operationAcks = operationAcks;
        this.positionDiscontinuity = positionDiscontinuity;
        this.discontinuityReason = discontinuityReason;
    }
}
