/*
 * Stands for Flutter's FlutterActivity (minified Q6.d_2): an Activity that on create makes its
 * engine (flutter.FlutterEngine, the messenger whose Dart side runs and tests play), hands saved
 * UI state back to the framework and calls configureFlutterEngine, where the app registers its
 * channels. On destroy the engine goes with it.
 */
package Q6;

import android.app.Activity;
import android.os.Bundle;

import flutter.FlutterEngine;

public class d_2 extends Activity {
    public FlutterEngine flutterEngine;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        byte[] saved = savedInstanceState != null ? savedInstanceState.getByteArray("framework") : null;
        if (saved != null) {
            flutterEngine.restorationChannel.a(saved);
        }
        configureFlutterEngine(flutterEngine);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putByteArray("framework", flutterEngine.restorationChannel.d);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        flutterEngine.destroy();
    }

    /** The app registers its channels on flutterEngine here. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }
}
