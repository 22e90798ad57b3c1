/*
 * The app's start in its host, Robolectric (not part of the test suite: run it with
 * mvn -q test -Dtest=AppStart -Dextras="pendingCallAction=decline callId=c1", and -Ddart=none to
 * play an app with no Dart handler: every call toward Dart is answered notImplemented).
 * RenvevexApplication is created from the manifest, MainActivity is launched from a launch intent
 * carrying the given extras, and what the app sends toward Dart and its log lines are printed.
 */
package renvevex.com.android;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import flutter.FlutterEngine;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        if ("none".equals(System.getProperty("dart"))) {
            FlutterEngine.defaultDartSide = call -> call.notImplemented();
        }
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("[start] application: " + context.getClass().getName());
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context, MainActivity.class.getName());
        for (String pair : System.getProperty("extras", "").trim().split("\\s+")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        System.out.println("[start] launch intent extras: " + intent.getExtras());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        FlutterEngine engine = FlutterEngine.current;
        System.out.println("[start] activity: " + activity.getClass().getName() + ", channels: " + engine.handlers.keySet());
        synchronized (engine.callsToDart) {
            for (FlutterEngine.DartCall call : engine.callsToDart) {
                System.out.println("[start] to Dart: " + call + " -> " + call.answer);
            }
        }
        System.out.println("[start] flutter.host_pending_call_action_json = " + context
                .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getString("flutter.host_pending_call_action_json", null));
    }
}
