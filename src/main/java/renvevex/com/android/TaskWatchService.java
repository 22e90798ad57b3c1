/*
 * A plain started service that exists so Android tells the app when the user swipes its task away:
 * onTaskRemoved hands the swipe to SwipeExitManager, which may stop the foreground task service.
 */
package renvevex.com.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.call.SwipeExitManager;

public class TaskWatchService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        SwipeExitManager.onSwipe(this);
    }
}
