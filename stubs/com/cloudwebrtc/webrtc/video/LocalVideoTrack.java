/*
 * Stands for flutter_webrtc's LocalVideoTrack: a local camera track, known to the plugin by its
 * track id (localTracks), whose captured frames pass through the added processors, in the order
 * they were added, before they go on to the track's sinks.
 */
package com.cloudwebrtc.webrtc.video;

import org.webrtc.VideoFrame;
import org.webrtc.VideoTrack;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalVideoTrack {
    /** A processor of the frames of a local track; it returns the frame to pass on. */
    public interface ExternalVideoFrameProcessing {
        VideoFrame onFrame(VideoFrame frame);
    }

    /** The local tracks flutter_webrtc has created, by track id. */
    public static final Map<String, LocalVideoTrack> localTracks = new ConcurrentHashMap<>();

    public final String trackId;
    /** The WebRTC track whose sinks get the processed frames. */
    public final VideoTrack track;
    public final List<ExternalVideoFrameProcessing> processors = new CopyOnWriteArrayList<>();

    public LocalVideoTrack(String trackId) {
        this.trackId = trackId;
        this.track = new VideoTrack(trackId);
        localTracks.put(trackId, this);
    }

    public void addProcessor(ExternalVideoFrameProcessing processor) {
        processors.add(processor);
    }

    /** A captured frame through every processor; the result goes to the sinks. */
    public VideoFrame onFrameCaptured(VideoFrame frame) {
        for (ExternalVideoFrameProcessing processor : processors) {
            frame = processor.onFrame(frame);
        }
        track.onFrameCaptured(frame);
        return frame;
    }
}
