/*
 * The warning-vibration channel handler: it holds a VibrationController. "startVibration" {pattern,
 * durationMs} starts the repeating pattern and answers, once the duration is over, with its start
 * time (0 when no vibrator could start, or when a newer start or cancelStop ended it first);
 * without a duration it answers at once and buzzes until the next start. "isInCall" answers
 * whether the audio mode is a call or ringtone mode.
 */
package call;

import android.content.Context;

import java.util.List;

import app.call.ChannelResultHandler;
import app.call.StopVibrationTask;
import app.call.VibrationController;
import flutter.MethodCall;
import flutter.MethodCallHandler;
import flutter.MethodChannel;

public final class AudioRouteHandler implements MethodCallHandler {
    public final VibrationController controller;
    public MethodChannel methodChannel;

    public AudioRouteHandler(Context context, MethodChannel methodChannel) {
        this.controller = new VibrationController(context);
        this.methodChannel = methodChannel;
        this.controller.methodChannel = methodChannel;
        methodChannel.setMethodCallHandler(this);
    }

    public void cancelStop() {
        controller.cancelStop();
    }

    public boolean stopVibration() {
        return controller.stopVibration();
    }

    @Override
    public void onMethodCall(MethodCall call, b7.q result) {
        switch (call.method) {
            case "startVibration": {
                long[] pattern = longs(call.argument("pattern"));
                Number durationMs = call.argument("durationMs");
                if (pattern == null || pattern.length == 0) {
                    result.error("bad_args", "pattern must be a non-empty list of milliseconds", null);
                    return;
                }
                // a running stop is cancelled first, which answers its caller with 0
                controller.cancelStop();
                long startedAt = controller.startVibration(pattern);
                if (startedAt == 0L || durationMs == null) {
                    result.success(startedAt);
                    return;
                }
                controller.vibrationResult = (ChannelResultHandler) result;
                controller.stopTask = new StopVibrationTask(controller, startedAt);
                controller.handler.postDelayed(controller.stopTask, durationMs.longValue());
                return;
            }
            case "isInCall":
                result.success(controller.isInCall());
                return;
            default:
                result.notImplemented();
        }
    }

    private static long[] longs(Object value) {
        if (value instanceof long[]) {
            return (long[]) value;
        }
        if (!(value instanceof List)) {
            return null;
        }
        List list = (List) value;
        long[] out = new long[list.size()];
        for (int i = 0; i < out.length; i++) {
            if (!(list.get(i) instanceof Number)) {
                return null;
            }
            out[i] = ((Number) list.get(i)).longValue();
        }
        return out;
    }
}
