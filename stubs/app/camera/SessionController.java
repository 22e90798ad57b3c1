/*
 * Stands for CameraX's capture session: submit sends the requests to the open camera2 session, or
 * keeps them until the session opens.
 */
package app.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;

import java.util.ArrayList;
import java.util.List;

public final class SessionController {
    public CameraCaptureSession session;
    public final List<SessionRequest> pending = new ArrayList<>();

    public void submit(SessionRequest request) {
        if (session == null) {
            pending.add(request);
            return;
        }
        try {
            session.captureBurst(request.requests, null, null);
        } catch (CameraAccessException e) {
            pending.add(request);
        }
    }
}
