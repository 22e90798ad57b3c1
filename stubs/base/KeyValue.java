/*
 * Stands for kotlin.Pair under the name and field names the chat check and the record plugin read
 * (key, value): one label with its value, as mapOf's pairs and as the intents of a chat
 * PolicyResult, or an encoder with its format.
 */
package base;

public final class KeyValue {
    public final Object key;
    public final Object value;

    public KeyValue(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        return "(" + key + ", " + value + ")";
    }
}
