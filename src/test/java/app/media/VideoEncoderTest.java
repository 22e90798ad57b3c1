/*
 * Drives the video encoder through a Flutter method channel under Robolectric: frames go in
 * through encodeFrame, then a "finish" call is delivered on an engine and its reply map is read.
 * One test checks the written file, path and duration on success. The other installs a shadow
 * codec that throws at end of stream, expects a zero duration in the reply, and expects the
 * encoder's codec field to be null afterwards.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import app.call.ChannelResultHandler;
import app.tasks2.PiiTaskRunner;

import flutter.FlutterEngine;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class VideoEncoderTest {
    /** Dart asks the encoder plugin to finish; its handler runs PiiTaskRunner 21 on a worker thread. */
    static Map<?, ?> finish(VideoEncoder encoder) throws Exception {
        FlutterEngine engine = new FlutterEngine();
        new flutter.MethodChannel(engine, "encoder").setMethodCallHandler((call, result) ->
                new Thread(new PiiTaskRunner(21, encoder, (ChannelResultHandler) result)).start());
        FlutterEngine.Reply reply = engine.deliver("encoder", "finish", null);
        // Polls for at most 500 rounds of 10 ms, about 5 s, and idles the main looper each round
        // so that work posted to it from the worker thread, such as the reply, can run.
        for (int i = 0; i < 500 && !reply.done; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (Map<?, ?>) reply.result();
    }

    @Test
    public void finishingWritesTheFileAndRepliesItsDuration() throws Exception {
        File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4");
        VideoEncoder encoder = new VideoEncoder(out.getPath(), 16, 16, 200_000, 30);
        // 16 * 16 * 3 / 2 = 384 bytes: one 16x16 frame at 1.5 bytes per pixel, all zero.
        byte[] frame = new byte[16 * 16 * 3 / 2];
        for (int i = 0; i < 3; i++) {
            assertTrue(encoder.encodeFrame(frame, i * 33_333L));
        }
        Map<?, ?> reply = finish(encoder);
        assertEquals(out.getPath(), reply.get("path"));
        // Frames are stamped 0, 33 333 and 66 666 µs, so the expected duration equals the last
        // timestamp, 2 * 33 333.
        assertEquals(66_666L, reply.get("durationUs"));
        assertNull(encoder.codec);
        assertTrue(out.length() > 0);
    }

    @Test
    public void aFailedFinishRepliesZeroDuration() throws Exception {
        // an encoder that fails on the empty end-of-stream buffer
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(384, 384, (in, out) -> {
            // Only the empty end-of-stream input throws; full frames are copied through, so
            // encoding itself still succeeds.
            if (!in.hasRemaining()) {
                throw new IllegalStateException("codec died at end of stream");
            }
            out.put(in);
        }));
        File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "broken.mp4");
        VideoEncoder encoder = new VideoEncoder(out.getPath(), 16, 16, 200_000, 30);
        for (int i = 0; i < 3; i++) {
            encoder.encodeFrame(new byte[16 * 16 * 3 / 2], i * 33_333L);
        }
        assertEquals(66_666L, encoder.durationUs);
        // The encoder itself still holds 66 666 µs, yet the reply for the failed finish carries 0,
        // with the path unchanged.
        assertEquals(Map.of("path", out.getPath(), "durationUs", 0L), finish(encoder));
        assertNull(encoder.codec);
    }
}
