/*
 * Stands for CameraX's CameraControlSessionCallback: the capture result listeners still waiting.
 */
package app.camera;

import java.util.HashSet;

public final class CaptureCallbacks {
    public final HashSet<CaptureResultListener> listeners = new HashSet<>();
}
