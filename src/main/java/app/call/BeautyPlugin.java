/*
 * The app's beauty-filter Flutter plugin (BeautyFilterPlugin), on channel
 * renvevex.com.android/beauty. Made, it starts setting GPUPixel up (StartupTask 2) on its worker
 * thread. "enableBeauty" {trackId, smoothing, whitening} builds the track's beauty processor on
 * the worker (DispatchRunnable kind 0) and attaches it on the main thread (kind 1), replying true
 * or false; a track that has one already takes the new options. processors holds the attached
 * processor of each track id; findTrack finds a local flutter_webrtc track by its id.
 */
package app.call;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.tasks.StartupTask;

import com.cloudwebrtc.webrtc.video.LocalVideoTrack;

import flutter.MethodCall;
import flutter.MethodCallHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BeautyPlugin implements MethodCallHandler {
    public static final String CHANNEL = "renvevex.com.android/beauty";

    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Map<String, BeautyProcessor> processors = new HashMap<>();
    public final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "beauty");
        thread.setDaemon(true);
        return thread;
    });

    public BeautyPlugin(Context context, flutter.MethodChannel channel) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        channel.setMethodCallHandler(this);
        if (!CallEngine.ready && !CallEngine.loading) {
            CallEngine.loading = true;
            worker.execute(() -> {
                try {
                    new StartupTask(this.context, 2).invoke();
                } catch (Throwable e) {
                    CallEngine.loading = false;
                    android.util.Log.w("GpuPixelBeauty", "gpupixel init failed", e);
                }
            });
        }
    }

    @Override
    public void onMethodCall(MethodCall call, b7.q result) {
        if (!"enableBeauty".equals(call.method)) {
            result.notImplemented();
            return;
        }
        String trackId = call.argument("trackId");
        Number smoothing = call.argument("smoothing");
        Number whitening = call.argument("whitening");
        BeautyOptions options = new BeautyOptions(smoothing != null ? smoothing.floatValue() : 0f,
                whitening != null ? whitening.floatValue() : 0f);
        worker.execute(new DispatchRunnable(context, this, result, trackId, options, 0));
    }

    public LocalVideoTrack findTrack(String trackId) {
        return trackId == null ? null : LocalVideoTrack.localTracks.get(trackId);
    }
}
