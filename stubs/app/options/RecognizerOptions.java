/*
 * Stands for a plugin object holding the pending method-channel reply for a byte[] result (null
 * once answered).
 */
package app.options;

public final class RecognizerOptions {
    public Object result;

    public RecognizerOptions(Object result) {
        this.result = result;
    }
}
