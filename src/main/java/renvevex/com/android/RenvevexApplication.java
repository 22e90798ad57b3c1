/*
 * The app's Application. onCreate gives TelecomRingManager the application context, so pending
 * call actions can be stored even in a process Telecom started without an activity, and starts
 * PII screening, the evidence recorder and the ringtone pre-warm. Memory trim callbacks go to
 * BackgroundDiag.
 */
package renvevex.com.android;

import android.app.Application;

import app.call.BackgroundDiag;
import app.call.TelecomRingManager;
import app.pii.PiiDetector;
import app.tasks.StartupTask;

public class RenvevexApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        TelecomRingManager.appContext = getApplicationContext();
        PiiDetector.INSTANCE.start(this);
        PiiDetector.INSTANCE.initRecorder(this);
        // the ringtone pre-warm, so the first ring starts without delay
        new Thread(() -> new StartupTask(this, 3).invoke(), "ringer-prewarm").start();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        BackgroundDiag.trimMemory(this, level);
    }
}
