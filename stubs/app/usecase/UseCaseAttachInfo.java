/*
 * Stands for CameraX's UseCaseAttachState.UseCaseAttachInfo: whether a use case is attached to the
 * camera and whether it is active.
 */
package app.usecase;

public final class UseCaseAttachInfo {
    public boolean attached;
    public boolean active;

    public UseCaseAttachInfo(boolean attached, boolean active) {
        this.attached = attached;
        this.active = active;
    }
}
