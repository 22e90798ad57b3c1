/*
 * Stands for Firebase core's FirebaseApp: a named app kept in AppRegistry until deleted.
 * getInstance throws IllegalStateException for a name no live app has.
 */
package app.core;

import app.registry.AppRegistry;

public final class AppInstance {
    public final String name;
    public volatile boolean deleted;

    private AppInstance(String name) {
        this.name = name;
    }

    public static AppInstance initializeApp(String name) {
        synchronized (AppRegistry.entries) {
            if (AppRegistry.entries.containsKey(name)) {
                throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
            }
            AppInstance app = new AppInstance(name);
            AppRegistry.entries.put(name, app);
            return app;
        }
    }

    public static AppInstance getInstance(String name) {
        synchronized (AppRegistry.entries) {
            AppInstance app = (AppInstance) AppRegistry.entries.get(name);
            if (app == null) {
                throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist. Available app names: "
                        + AppRegistry.entries.keySet());
            }
            return app;
        }
    }

    /**
     * Deleting here only drops the name from AppRegistry, whereas Firebase's FirebaseApp.delete
     * also notifies the app's registered deletion listeners, which this stub does not keep.
     */
    public void delete() {
        if (deleted) {
            return;
        }
        deleted = true;
        synchronized (AppRegistry.entries) {
            AppRegistry.entries.remove(name);
        }
    }
}
