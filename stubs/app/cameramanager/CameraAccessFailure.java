/*
 * Stands for CameraX's CameraAccessExceptionCompat: a camera service call that failed.
 */
package app.cameramanager;

public class CameraAccessFailure extends Exception {
    public CameraAccessFailure(String message, Throwable cause) {
        super(message, cause);
    }
}
