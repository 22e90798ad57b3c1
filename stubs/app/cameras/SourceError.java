/*
 * Stands for the error CameraX's camera presence source reports when the camera list cannot be read.
 */
package app.cameras;

import app.cameramanager.CameraAccessFailure;

public final class SourceError extends Exception {
    public SourceError(CameraAccessFailure cause) {
        super("Failed to get camera list", cause);
    }
}
