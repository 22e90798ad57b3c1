/*
 * Stands for webview_flutter_android's PigeonInstanceManager: the native objects Dart knows, each
 * under a numeric identifier, until removed.
 */
package app.plugin;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public final class InstanceTracker {
    private final Map<Object, Long> identifiers = new IdentityHashMap<>();
    private final Map<Long, Object> instances = new HashMap<>();
    private long nextIdentifier = 65536;

    /**
     * Unlike the plugin's manager, this stub holds instances only strongly and never rejects an
     * instance added twice.
     */
    public synchronized long addHostCreatedInstance(Object instance) {
        long identifier = nextIdentifier++;
        identifiers.put(instance, identifier);
        instances.put(identifier, instance);
        return identifier;
    }

    public synchronized boolean containsInstance(Object instance) {
        return identifiers.containsKey(instance);
    }

    public synchronized Long getIdentifierForStrongReference(Object instance) {
        return identifiers.get(instance);
    }

    public synchronized Object remove(long identifier) {
        Object instance = instances.remove(identifier);
        if (instance != null) {
            identifiers.remove(instance);
        }
        return instance;
    }
}
