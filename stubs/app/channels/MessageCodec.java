/*
 * Stands for the pigeon codec of webview_flutter_android's registrar: a native object the instance
 * manager holds travels to Dart as its identifier; lists are encoded element by element, other
 * values go as they are.
 */
package app.channels;

import app.plugin.InstanceTracker;

import java.util.ArrayList;
import java.util.List;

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
        Long identifier = value == null ? null : instanceManager.getIdentifierForStrongReference(value);
        return identifier != null ? identifier : value;
    }
}
