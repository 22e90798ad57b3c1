/*
 * Stands for kotlin's Pair as the record plugin's minified code reads it (first = key, second = value).
 */
package app.util;

public final class KeyValue {
    public final Object key;
    public final Object value;

    public KeyValue(Object key, Object value) {
        this.key = key;
        this.value = value;
    }
}
