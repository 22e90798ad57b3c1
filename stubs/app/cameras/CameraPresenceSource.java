/*
 * Stands for CameraX's Camera2PresenceSrc: its camera lister, and update(), which keeps the latest
 * camera list or the error that replaced it and tells the presence observers.
 */
package app.cameras;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public final class CameraPresenceSource {
    public final Object cameraManager;
    public List<?> cameras;
    public Throwable error;
    public final List<BiConsumer<List<?>, Throwable>> observers = new CopyOnWriteArrayList<>();

    public CameraPresenceSource(Object cameraManager) {
        this.cameraManager = cameraManager;
    }

    public void update(List<?> cameras, Throwable error) {
        this.cameras = cameras;
        this.error = error;
        for (BiConsumer<List<?>, Throwable> observer : observers) {
            observer.accept(cameras, error);
        }
    }
}
