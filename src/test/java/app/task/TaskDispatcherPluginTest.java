/*
 * Runs TaskDispatcher, built from a numeric kind and two operands, once per step, under
 * Robolectric with shadowed Android services and small test doubles, and asserts on the state each
 * kind leaves behind. Lambdas and the CallResult field write into the seen and replies lists, so
 * later assertions index into entries that earlier steps in the same test added. JUnit builds a
 * fresh instance for each test, so these lists and the FlutterEngine start empty every time.
 */
package app.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.*;
import android.hardware.camera2.*;
import android.view.Surface;

import app.camera.*;
import app.cameramanager.*;
import app.cameras.*;
import app.channels.*;
import app.completion.TaskCompletion;
import app.core.AppInstance;
import app.futures.ResultCompleter;
import app.holders.ValueHolder;
import app.messaging.ReplyHolder;
import app.options.PendingReply;
import app.plugin.InstanceTracker;
import app.recording.RecordState;
import app.registry.AppRegistry;
import app.shared.InstanceHolder;
import app.usecase.*;
import app.webview.*;
import call.CallResult;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import flutter.FlutterEngine;

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/** TaskDispatcher kinds from CameraX (17-23), Firebase (3, 5, 7), WebView (25) and plugin replies (4, 26-28, default). */
@RunWith(RobolectricTestRunner.class)
public class TaskDispatcherPluginTest {
    /**
     * Log written by listener lambdas; indexes asserted later depend on the order of the steps
     * that filled it.
     */
    private final List<String> seen = new ArrayList<>();

    /**
     * Builds a dispatcher for one kind and runs it on the calling thread, so its effects are
     * visible to the next assertion.
     */
    private static void run(int kind, Object first, Object second) {
        new TaskDispatcher(kind, first, second).run();
    }

    @Test
    public void cameraListRefreshUpdatesTheSourceOrReportsTheFailure() throws Exception {
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        // Two cameras, ids 0 and 1, are registered on the shadow manager so the lister has
        // something to report.
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(manager).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
        CameraPresenceSource source = new CameraPresenceSource(new CameraLister(manager));
        ResultCompleter completer = new ResultCompleter();
        run(22, source, completer);
        // Each id is expected back as a one-element list paired with null, in registration order.
        List<CameraIdentifier> expected = List.of(new CameraIdentifier(List.of("0"), null),
                new CameraIdentifier(List.of("1"), null));
        assertEquals(expected, source.cameras);
        assertEquals(expected, completer.future.get());
        // The first log line under that tag must end with both identifiers joined by a comma.
        assertTrue(ShadowLog.getLogsForTag("Camera2PresenceSrc").get(0).msg.endsWith("list: " + expected.get(0) + ", " + expected.get(1)));

        // A lister that always throws shows the failure path: no camera list is stored, the error
        // is kept as a SourceError and the completer's future ends exceptionally.
        CameraPresenceSource broken = new CameraPresenceSource(new CameraLister(manager) {
            @Override
            public String[] getCameraIdList() throws CameraAccessFailure {
                throw new CameraAccessFailure("camera service died", null);
            }
        });
        ResultCompleter failed = new ResultCompleter();
        run(22, broken, failed);
        assertNull(broken.cameras);
        assertTrue(broken.error instanceof SourceError);
        assertTrue(failed.future.isCompletedExceptionally());
    }

    @Test
    public void captureResultsUseCasesAndReleases() {
        CaptureCallbacks callbacks = new CaptureCallbacks();
        // The first listener returns true and the second false, and each records one entry when
        // called.
        callbacks.listeners.add(result -> seen.add("focus") && true);
        callbacks.listeners.add(result -> !seen.add("exposure"));
        TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder().build();
        run(17, callbacks, result);
        run(17, callbacks, result);
        // Two runs recorded three calls and left one listener, so exactly one of the two was
        // dropped after its first result.
        assertEquals(3, seen.size());
        assertEquals(1, callbacks.listeners.size());

        CameraController camera = new CameraController();
        // Attach infos go in as preview, capture, analysis; the key order assertion below relies
        // on the map keeping that insertion order.
        camera.attachState.attachInfos.put("preview", new UseCaseAttachInfo(true, true));
        camera.attachState.attachInfos.put("capture", new UseCaseAttachInfo(true, true));
        camera.attachState.attachInfos.put("analysis", new UseCaseAttachInfo(false, true));
        run(18, camera, "analysis");
        run(18, camera, "capture");
        // Analysis, whose first flag is false, leaves the map, while capture stays in it yet is no
        // longer among the session use cases.
        assertEquals(List.of("preview", "capture"), new ArrayList<>(camera.attachState.attachInfos.keySet()));
        assertEquals(List.of("preview"), camera.sessionUseCases);

        run(19, (app.usecase.ErrorListener) info -> seen.add("error " + info.code), new ErrorInfo(3, "camera in use"));
        // Index 3 because the capture listeners already put three entries in seen.
        assertEquals("error 3", seen.get(3));

        SurfaceTexture texture = new SurfaceTexture(1);
        Surface surface = new Surface(texture);
        run(20, surface, texture);
        // After kind 20 the surface built on the texture is no longer valid.
        assertFalse(surface.isValid());

        SessionController session = new SessionController();
        SessionRequest request = new SessionRequest(List.of());
        run(21, session, request);
        assertEquals(List.of(request), session.pending);

        ImageOutput output = new ImageOutput(null);
        AtomicBoolean open = new AtomicBoolean(true);
        // The holder's second value is the open flag; kind 23 releases the output and clears the
        // flag.
        run(23, output, new ValueHolder(null, open));
        assertTrue(output.released);
        assertFalse(open.get());
    }

    private final List<String> replies = new ArrayList<>();
    private final FlutterEngine engine = new FlutterEngine();
    /**
     * Records each reply as text so the whole reply sequence can be compared as one list; byte
     * arrays are logged only by length.
     */
    private final CallResult result = new CallResult() {
        public void success(Object value) {
            replies.add(value instanceof byte[] ? "bytes " + ((byte[]) value).length : "success " + value);
        }

        public void error(String code, String message, Object details) {
            replies.add("error " + code + " " + message);
        }

        public void notImplemented() {
            replies.add("notImplemented");
        }
    };

    @Test
    public void repliesCarryEachValueOrTheError() {
        run(4, new ReplyHolder(result), "done");
        run(27, new PendingReply(result), new byte[3]);
        // A pending reply with no result target adds nothing, so the list has four entries from
        // five runs.
        run(27, new PendingReply(null), new byte[3]);
        // Kind 28 reports the pause state as success 0.
        run(28, new ValueHolder(result, null), RecordState.PAUSE);
        // Kind 99 falls to the default branch, which turns the exception into error code -1 with
        // its message.
        run(99, new ValueHolder(result, null), new IllegalStateException("no microphone"));
        assertEquals(List.of("success done", "bytes 3", "success 0", "error -1 no microphone"), replies);
        run(26, (app.fonts.TypefaceCallback) typeface -> replies.add("font " + (typeface == Typeface.MONOSPACE)), Typeface.MONOSPACE);
        assertEquals("font true", replies.get(4));
    }

    @Test
    public void firebaseAppIsDeletedOnceThenUnknown() {
        AppInstance.initializeApp("secondary");
        TaskCompletion deleted = new TaskCompletion();
        // Kind 3 deletes the named app: the first call completes with no exception and empties the
        // registry, the second finds no such app and fails with IllegalStateException.
        run(3, "secondary", deleted);
        assertTrue(deleted.complete && deleted.exception == null);
        assertTrue(AppRegistry.entries.isEmpty());
        TaskCompletion unknown = new TaskCompletion();
        run(3, "secondary", unknown);
        assertTrue(unknown.exception instanceof IllegalStateException);
    }

    @Test
    public void backgroundMessageGoesToDartAndJobsFinish() throws Exception {
        flutter.MethodChannel channel = new flutter.MethodChannel(engine, "plugins.flutter.io/firebase_messaging_background");
        // The fake Dart side answers every call with success null so the dispatched call can
        // complete.
        engine.dartSide = call -> call.success(null);
        CountDownLatch handled = new CountDownLatch(1);
        FlutterFirebaseMessagingBackgroundService.M.channel = channel;
        run(5, new Intent().putExtra("google.message_id", "m1"), handled);
        // The latch reaches zero once the message has been handed to Dart.
        assertEquals(0, handled.getCount());
        // The intent extras arrive under the message key of the call's argument map.
        Map<?, ?> message = (Map<?, ?>) ((Map<?, ?>) engine.callsToDart.get(0).arguments).get("message");
        assertEquals("m1", message.get("google.message_id"));
        FlutterFirebaseMessagingBackgroundService.M.channel = null;
        CountDownLatch unhandled = new CountDownLatch(1);
        // With no channel set the latch is still counted down, but no new call reaches Dart.
        run(5, new Intent(), unhandled);
        assertEquals(0, unhandled.getCount());
        assertEquals(1, engine.callsToDart.size());

        JobInfoSchedulerService service = Robolectric.setupService(JobInfoSchedulerService.class);
        // Kind 7 must finish the job and ask for no reschedule.
        run(7, service, null);
        assertTrue(shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
    }

    @Test
    public void pageMessageReachesDartWhileTheInstanceIsKnown() {
        InstanceTracker instances = new InstanceTracker();
        JsChannelProxy proxy = new JsChannelProxy(new WebViewApi(new InstanceHolder(new MessageChannel(engine), instances)), "Bridge");
        // The proxy is registered first so its instance id can be sent along with the page
        // message.
        long id = instances.addHostCreatedInstance(proxy);
        engine.dartSide = call -> call.success(List.of());
        run(25, proxy, "hello");
        String name = "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage";
        // Arguments are the proxy's instance id followed by the message text.
        assertEquals(List.of(id, "hello"), engine.callsToDart(name, "message").get(0).arguments);
        instances.remove(id);
        // Once the id is removed from the tracker, a later message makes no call toward Dart.
        run(25, proxy, "late");
        assertEquals(1, engine.callsToDart.size());
    }
}
