/*
 * Covers two groups of library callbacks. The first runs MaintenanceTask with kinds 5 through 9
 * and -3. The second has WebView client callbacks forward to Dart over pigeon message channels.
 * The WebView test wires the InstanceTracker, holder and message channel by hand on a test
 * FlutterEngine.
 */
package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import app.channels.MessageChannel;
import app.plugin.InstanceTracker;
import app.shared.InstanceHolder;
import app.webview.WebViewApi;

import flutter.FlutterEngine;

import io.flutter.plugins.firebase.crashlytics.FirebaseCrashlyticsTestCrash;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.EglBase10Impl;
import org.webrtc.EglBase14Impl;

import webviewclient.WebViewInstance;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallbacksTest {
    static final String PIGEON = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.";

    @Test
    public void maintenanceLibraryKinds() {
        // Kind 5 throws the Crashlytics test crash. After kinds 7 and 8, each EGL connection
        // counter is one lower than set here (2 to 1, 1 to 0). Across all the runs, exactly one
        // log lands under Camera2CapturePipeline.
        assertThrows(FirebaseCrashlyticsTestCrash.class, () -> new MaintenanceTask(5).run());
        new MaintenanceTask(6).run();
        EglBase10Impl.EglConnection.references.set(2);
        EglBase14Impl.EglConnection.references.set(1);
        new MaintenanceTask(7).run();
        new MaintenanceTask(8).run();
        assertEquals(1, EglBase10Impl.EglConnection.references.get());
        assertEquals(0, EglBase14Impl.EglConnection.references.get());
        new MaintenanceTask(9).run();
        new MaintenanceTask(-3).run();
        assertEquals(1, ShadowLog.getLogsForTag("Camera2CapturePipeline").size());
    }

    @Test
    public void webViewRequestsGoToDartWhileTheClientIsKnown() {
        FlutterEngine engine = new FlutterEngine();
        // The Dart side answers every message with an empty list, so each send completes.
        engine.dartSide = call -> call.success(List.of());
        InstanceTracker instances = new InstanceTracker();
        WebViewInstance client = new WebViewInstance(new WebViewApi(new InstanceHolder(new MessageChannel(engine), instances)));
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        HttpAuthHandler handler = ReflectionHelpers.callConstructor(HttpAuthHandler.class);
        // Client and view are both registered as host-created instances, so the messages carry
        // their identifiers as the first two arguments instead of the objects.
        long clientId = instances.addHostCreatedInstance(client);
        long viewId = instances.addHostCreatedInstance(view);

        client.onReceivedLoginRequest(view, "realm", "ravi", "args");
        client.onReceivedHttpAuthRequest(view, handler, "example.org", "Members");
        // The sends reach the engine only once the main looper is idled, so the recorded calls are
        // read after this.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(clientId, viewId, "realm", "ravi", "args"), engine.callsToDart(PIGEON + "onReceivedLoginRequest", "message").get(0).arguments);
        // the handler is new to the manager: the codec adds it and sends its identifier
        Long handlerId = instances.getIdentifierForStrongReference(handler);
        assertEquals(List.of(clientId, viewId, handlerId, "example.org", "Members"),
                engine.callsToDart(PIGEON + "onReceivedHttpAuthRequest", "message").get(0).arguments);

        // a client the manager no longer holds sends nothing
        instances.remove(clientId);
        // Running the dispatch step directly, for both the login and the auth request, adds
        // nothing: the count stays at the two messages sent earlier.
        new DispatchRunnable(client, view, "realm", "ravi", "args").run();
        new DispatchRunnable(client, view, handler, "example.org", "Members", 4).run();
        assertEquals(2, engine.callsToDart.size());
    }
}
