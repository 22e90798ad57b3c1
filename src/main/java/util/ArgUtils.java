/*
 * Array access that answers null for an index outside the array.
 */
package util;

public final class ArgUtils {
    public static Object argAt(int index, Object[] args) {
        return index >= 0 && index < args.length ? args[index] : null;
    }
}
