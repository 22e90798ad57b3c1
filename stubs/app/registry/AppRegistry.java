/*
 * Stands for Firebase core's app registry: the live apps by name.
 */
package app.registry;

import java.util.HashMap;

public final class AppRegistry {
    public static final HashMap<String, Object> entries = new HashMap<>();

    private AppRegistry() {
    }
}
