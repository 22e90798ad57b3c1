/*
 * Stands for the pigeon codec of webview_flutter_android's registrar: a native object travels to
 * Dart as its identifier in the instance manager, which adds it first when it does not hold it yet;
 * lists are encoded element by element, the codec's standard values go as they are.
 */
package app.channels;

import app.plugin.InstanceTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class MessageCodec {
    private final InstanceTracker instanceManager;

    public MessageCodec(InstanceTracker instanceManager) {
        this.instanceManager = instanceManager;
    }

    public Object encode(Object value) {
        if (value instanceof List) {
            List<Object> encoded = new ArrayList<>();
            for (Object element : (List<?>) value) {
                encoded.add(encode(element));
            }
            return encoded;
        }
        if (value == null || value instanceof Boolean || value instanceof Number || value instanceof String || value instanceof Map || value.getClass().isArray()) {
            return value;
        }
        Long identifier = instanceManager.getIdentifierForStrongReference(value);
        return identifier != null ? identifier : instanceManager.addHostCreatedInstance(value);
    }
}
