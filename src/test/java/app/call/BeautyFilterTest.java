/*
 * Drives the "enableBeauty" channel method through a test FlutterEngine under Robolectric and
 * checks which BeautyProcessor the plugin keeps per track, what it attaches to the
 * LocalVideoTrack, and when the reply is false. Before each plugin is built, the ABI is forced
 * through Build.SUPPORTED_ABIS and the CallEngine flags are cleared, so no readiness carries over
 * from an earlier test.
 */
package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import com.cloudwebrtc.webrtc.video.LocalVideoTrack;

import flutter.FlutterEngine;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

@RunWith(RobolectricTestRunner.class)
public class BeautyFilterTest {
    FlutterEngine engine;
    BeautyPlugin plugin;

    /**
     * Overwrites the static Build field by reflection, so the plugin sees only the given ABI;
     * setUp puts back arm64-v8a for every test.
     */
    static void abi(String abi) {
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{abi});
    }

    /**
     * The reply completes asynchronously, so the loop polls up to 500 times at 10 ms (about 5 s),
     * idling the main looper each round; assertTrue fails the test if the reply never arrives.
     */
    Object enable(String trackId, double smoothing, double whitening) throws Exception {
        FlutterEngine.Reply reply = engine.deliver(BeautyPlugin.CHANNEL, "enableBeauty", Map.of("trackId", trackId, "smoothing", smoothing, "whitening", whitening));
        for (int i = 0; i < 500 && !reply.done; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(reply.done);
        return reply.result();
    }

    @Before
    public void setUp() {
        abi("arm64-v8a");
        CallEngine.ready = false;
        CallEngine.loading = false;
        engine = new FlutterEngine();
        plugin = new BeautyPlugin(RuntimeEnvironment.getApplication(), new flutter.MethodChannel(engine, BeautyPlugin.CHANNEL));
    }

    @Test
    public void attachesOneProcessorPerTrackAndReusesIt() throws Exception {
        // Creating the track is enough for the plugin to find it by "camera-front"; it is never
        // handed to the plugin directly.
        LocalVideoTrack track = new LocalVideoTrack("camera-front");
        assertEquals(true, enable("camera-front", 0.8, 0.5));
        BeautyProcessor processor = plugin.processors.get("camera-front");
        assertSame(processor, track.processors.get(0));
        // A 4x4 frame with Y at 100 everywhere; after smoothing 0.8 and whitening 0.5, Y sample 5
        // (row 1, column 1) must come out above 100.
        JavaI420Buffer gray = JavaI420Buffer.allocate(4, 4);
        for (int i = 0; i < 16; i++) gray.getDataY().put(i, (byte) 100);
        VideoFrame out = track.onFrameCaptured(new VideoFrame(gray, 90, 1000L));
        assertTrue((out.getBuffer().toI420().getDataY().get(5) & 0xff) > 100);

        // A second enable on the same track only updates the existing processor (smoothLevel 0.2)
        // and attaches no second one; an unknown track id answers false and adds no entry to
        // plugin.processors.
        assertEquals(true, enable("camera-front", 0.2, 0.0));
        assertEquals(1, track.processors.size());
        assertEquals(0.2f, processor.filter.smoothLevel, 1e-6);
        assertEquals(false, enable("no-such-track", 0.5, 0.5));
        assertEquals(1, plugin.processors.size());
    }

    @Test
    public void repliesFalseWhenNoReadyProcessorCanBeBuilt() throws Exception {
        new LocalVideoTrack("cam");
        // Three failure paths in turn, each answering false: an unsupported ABI, a missing
        // resource file, and GPUPixel not initialised. Each is logged once under
        // BeautyFilterPlugin, giving the count of 3, and no processor is kept.
        abi("x86_64");
        assertEquals(false, enable("cam", 0.5, 0.5));
        abi("arm64-v8a");
        // resources gone: built but not ready
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "gpupixel/res/white_curve.bin").delete();
        assertEquals(false, enable("cam", 0.5, 0.5));
        // GPUPixel not set up: the build fails
        com.pixpark.gpupixel.GPUPixel.initialized = false;
        assertEquals(false, enable("cam", 0.5, 0.5));
        assertTrue(ShadowLog.getLogsForTag("GpuPixelBeauty").stream().anyMatch(log -> log.msg.contains("build failed")));
        assertEquals(3, ShadowLog.getLogsForTag("BeautyFilterPlugin").size());
        assertTrue(plugin.processors.isEmpty());
    }
}
