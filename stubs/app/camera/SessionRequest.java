/*
 * Stands for a CameraX capture request configuration: the camera2 requests to send.
 */
package app.camera;

import android.hardware.camera2.CaptureRequest;

import java.util.List;

public final class SessionRequest {
    public final List<CaptureRequest> requests;

    public SessionRequest(List<CaptureRequest> requests) {
        this.requests = requests;
    }
}
