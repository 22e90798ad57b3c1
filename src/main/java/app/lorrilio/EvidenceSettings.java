/*
 * What the transcriber and the dispatch functions may ask the evidence recorder: the time from
 * which a call's data is still needed for evidence. The recorder (app.chat.share.EvidenceRecorder)
 * is the implementation; config holds the recorder's settings once one is running.
 */
package app.lorrilio;

public abstract class EvidenceSettings {
    public static volatile EvidenceConfig config;

    /** Epoch ms from which the call's audio, frames and turns must be kept, or null. */
    public abstract Long lookup(String callId);
}
