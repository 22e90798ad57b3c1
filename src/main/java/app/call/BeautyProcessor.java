/*
 * The beauty filter of one local video track: a GPUPixel beauty-face filter that each captured
 * frame passes through (smoothing and whitening of the luma plane; chroma is kept). It is ready
 * when GPUPixel is set up (CallEngine.ready) and the filter loaded its resources. gpuSupport says
 * whether the device can run the pipeline at all.
 */
package app.call;

import com.cloudwebrtc.webrtc.video.LocalVideoTrack;
import com.pixpark.gpupixel.BeautyFaceFilter;

import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

import java.nio.ByteBuffer;

public final class BeautyProcessor implements LocalVideoTrack.ExternalVideoFrameProcessing {
    public static final GpuSupport gpuSupport = new GpuSupport();

    public final BeautyFaceFilter filter;
    public volatile boolean ready;

    public BeautyProcessor() {
        filter = BeautyFaceFilter.create();
        ready = CallEngine.ready && filter.isLoaded();
    }

    public void applyOptions(BeautyOptions options) {
        filter.setSmoothLevel(options.smoothing);
        filter.setWhiteLevel(options.whitening);
    }

    @Override
    public VideoFrame onFrame(VideoFrame frame) {
        if (!ready) {
            return frame;
        }
        VideoFrame.I420Buffer in = frame.getBuffer().toI420();
        try {
            int width = in.getWidth();
            int height = in.getHeight();
            JavaI420Buffer out = JavaI420Buffer.allocate(width, height);
            byte[] luma = new byte[width * height];
            ByteBuffer y = in.getDataY();
            for (int row = 0; row < height; row++) {
                y.position(row * in.getStrideY());
                y.get(luma, row * width, width);
            }
            byte[] filtered = new byte[luma.length];
            filter.process(luma, filtered, width, height);
            ByteBuffer outY = out.getDataY();
            for (int row = 0; row < height; row++) {
                outY.position(row * out.getStrideY());
                outY.put(filtered, row * width, width);
            }
            copyPlane(in.getDataU(), in.getStrideU(), out.getDataU(), out.getStrideU(), (width + 1) / 2, (height + 1) / 2);
            copyPlane(in.getDataV(), in.getStrideV(), out.getDataV(), out.getStrideV(), (width + 1) / 2, (height + 1) / 2);
            return new VideoFrame(out, frame.getRotation(), frame.getTimestampNs());
        } finally {
            in.release();
        }
    }

    public void release() {
        ready = false;
        filter.destroy();
    }

    private static void copyPlane(ByteBuffer from, int fromStride, ByteBuffer to, int toStride, int width, int height) {
        byte[] row = new byte[width];
        for (int r = 0; r < height; r++) {
            from.position(r * fromStride);
            from.get(row);
            to.position(r * toStride);
            to.put(row);
        }
    }
}
