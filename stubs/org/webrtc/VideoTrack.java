// Stand-in for org.webrtc.VideoTrack (Google WebRTC Android SDK): a video track with an id that hands each
// frame of its source to the sinks added to it.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack {
    private final String id;
    private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();

    public VideoTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public void addSink(VideoSink sink) {
        sinks.addIfAbsent(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    /** What the track's video source does for each captured or received frame. */
    public void onFrameCaptured(VideoFrame frame) {
        for (VideoSink sink : sinks) sink.onFrame(frame);
    }
}
