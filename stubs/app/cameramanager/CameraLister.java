/*
 * Stands for CameraX's CameraManagerCompat: the camera ids of the device, with camera2's failure
 * wrapped in a CameraAccessFailure.
 */
package app.cameramanager;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

public class CameraLister {
    public final CameraManager manager;

    public CameraLister(CameraManager manager) {
        this.manager = manager;
    }

    public String[] getCameraIdList() throws CameraAccessFailure {
        try {
            return manager.getCameraIdList();
        } catch (CameraAccessException e) {
            throw new CameraAccessFailure(e.getMessage(), e);
        }
    }
}
