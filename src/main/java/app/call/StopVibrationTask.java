/*
 * Ends a warning vibration when its duration is over: stops the vibrator and answers the pending
 * channel result with the start time the vibration had (cancelStop answers 0 instead).
 */
package app.call;

public final class StopVibrationTask implements Runnable {
    public final VibrationController controller;
    public final long startedAt;

    public StopVibrationTask(VibrationController controller, long startedAt) {
        this.controller = controller;
        this.startedAt = startedAt;
    }

    @Override
    public void run() {
        if (controller.stopTask == this) {
            controller.stopTask = null;
        }
        controller.stopVibration();
        ChannelResultHandler result = controller.vibrationResult;
        controller.vibrationResult = null;
        if (result != null) {
            result.success(startedAt);
        }
    }
}
