/*
 * Encodes raw video frames (YUV420 planar, width x height) to H.264 in an mp4 file at outputPath,
 * with MediaCodec and MediaMuxer. encodeFrame queues one frame at its presentation time
 * (lastPtsUs keeps the latest); stopInput refuses further frames; drain moves the encoded output
 * into the file (until end of stream when asked); durationUs is the time from the first to the
 * last frame written; release frees the codec and closes the file. PiiTaskRunner 21 finishes an
 * encoding with these and replies on mainHandler.
 */
package app.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class VideoEncoder {
    public final String outputPath;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public volatile MediaCodec codec;
    public volatile long lastPtsUs = -1;
    public volatile long durationUs;
    private volatile boolean inputStopped;
    private final MediaMuxer muxer;
    private int track = -1;
    private boolean muxerStarted;
    private long firstPtsUs = -1;

    public VideoEncoder(String outputPath, int width, int height, int bitRate, int frameRate) throws IOException {
        this.outputPath = outputPath;
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodec created = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        created.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        created.start();
        codec = created;
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /** Queues one frame; false when input has stopped or the codec has no free buffer. */
    public synchronized boolean encodeFrame(byte[] frame, long ptsUs) {
        MediaCodec current = codec;
        if (inputStopped || current == null) {
            return false;
        }
        int index = current.dequeueInputBuffer(10_000L);
        if (index < 0) {
            return false;
        }
        ByteBuffer input = current.getInputBuffer(index);
        input.clear();
        input.put(frame);
        current.queueInputBuffer(index, 0, frame.length, ptsUs, 0);
        lastPtsUs = ptsUs;
        drain(current, false);
        return true;
    }

    public void stopInput() {
        inputStopped = true;
    }

    public synchronized void drain(MediaCodec codec, boolean endOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int waits = 0;
        while (true) {
            int index = codec.dequeueOutputBuffer(info, endOfStream ? 10_000L : 0L);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // without end of stream there is nothing more for now; with it, wait up to ~1 s
                if (!endOfStream || ++waits > 100) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (!config && info.size > 0 && muxerStarted && output != null) {
                    output.position(info.offset);
                    output.limit(info.offset + info.size);
                    muxer.writeSampleData(track, output, info);
                    if (firstPtsUs < 0) {
                        firstPtsUs = info.presentationTimeUs;
                    }
                    durationUs = Math.max(durationUs, info.presentationTimeUs - firstPtsUs);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    public synchronized void release() {
        MediaCodec current = codec;
        codec = null;
        if (current != null) {
            try {
                current.stop();
            } catch (Throwable ignored) {
            }
            current.release();
        }
        try {
            if (muxerStarted) {
                muxer.stop();
            }
        } catch (Throwable ignored) {
        }
        muxer.release();
    }
}
