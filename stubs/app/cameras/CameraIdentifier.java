/*
 * Stands for CameraX's CameraIdentifier: the camera ids one camera stands for, with optional
 * metadata.
 */
package app.cameras;

import java.util.List;

public final class CameraIdentifier {
    public final List<?> cameraIds;
    public final Object metadata;

    public CameraIdentifier(List<?> cameraIds, Object metadata) {
        this.cameraIds = cameraIds;
        this.metadata = metadata;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CameraIdentifier && cameraIds.equals(((CameraIdentifier) other).cameraIds);
    }

    @Override
    public int hashCode() {
        return cameraIds.hashCode();
    }

    @Override
    public String toString() {
        return "CameraIdentifier{cameraIds=" + cameraIds + "}";
    }
}
