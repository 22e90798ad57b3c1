/*
 * Stands for media3's DecoderCounters; TaskDispatcher kind 13 takes its lock so counts written on
 * the playback thread are visible before the audio-disabled event goes out.
 */
package app.player;

public final class Counters {
}
