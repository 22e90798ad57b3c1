/*
 * Stands for CameraX's Camera2CameraControlImpl.CaptureResultListener: sees each capture result and
 * answers true once it is done (so it is removed).
 */
package app.camera;

import android.hardware.camera2.TotalCaptureResult;

public interface CaptureResultListener {
    boolean onCaptureResult(TotalCaptureResult result);
}
