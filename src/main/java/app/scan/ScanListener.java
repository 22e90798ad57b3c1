/*
 * The video sink of one scanner: added to the side's video track, it hands every frame to FrameScanner.onFrame.
 */
package app.scan;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public final class ScanListener implements VideoSink {
    public final FrameScanner scanner;

    public ScanListener(FrameScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        scanner.onFrame(frame);
    }
}
