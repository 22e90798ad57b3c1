/*
 * Stands for the flutter_foreground_task plugin's ForegroundService (the service that keeps the
 * app's Dart task running). The app only stops it (SwipeExitManager.stopForegroundTask), so this
 * stand-in is a plain started service that runs until stopped.
 */
package com.pravera.flutter_foreground_task.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ForegroundService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
