/*
 * Stands for CameraX's Camera2CameraImpl as its use-case callbacks see it: debugLog, the use-case
 * attach state by id, and updateSession, which rebuilds the repeating session from the use cases
 * that are both attached and active.
 */
package app.camera;

import android.util.Log;

import app.usecase.UseCaseAttachInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CameraController {
    /** UseCaseAttachState */
    public static final class AttachState {
        public final LinkedHashMap<String, UseCaseAttachInfo> attachInfos = new LinkedHashMap<>();
    }

    public final AttachState attachState = new AttachState();
    public List<String> sessionUseCases = new ArrayList<>();

    public void debugLog(String message, Throwable error) {
        Log.d("Camera2CameraImpl", "{" + this + "} " + message, error);
    }

    public void updateSession() {
        List<String> live = new ArrayList<>();
        for (Map.Entry<String, UseCaseAttachInfo> entry : attachState.attachInfos.entrySet()) {
            if (entry.getValue().attached && entry.getValue().active) {
                live.add(entry.getKey());
            }
        }
        sessionUseCases = live;
        debugLog("Session use cases: " + live, null);
    }
}
