/*
 * Stands for kotlin's mapOf(vararg pairs) over base.KeyValue pairs: an insertion-ordered map, so
 * the maps sent to Flutter keep the order their keys were given in.
 */
package util;

import base.KeyValue;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapCapacity {
    private MapCapacity() {
    }

    public static Map of(KeyValue[] pairs) {
        LinkedHashMap<Object, Object> map = new LinkedHashMap<>();
        for (KeyValue pair : pairs) {
            map.put(pair.key, pair.value);
        }
        return map;
    }
}
