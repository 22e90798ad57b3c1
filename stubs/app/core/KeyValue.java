/*
 * Stands for kotlin.Pair under the name and field names (first, second) the dispatcher
 * functions read.
 */
package app.core;

public final class KeyValue {
    public final Object first;
    public final Object second;

    public KeyValue(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
