/*
 * String-building helpers: a number between a prefix and a suffix, and a prefixed warning log.
 */
package app.strings;

import android.util.Log;

public final class StringConcat {
    private StringConcat() {
    }

    public static Object surround(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    public static void log(String prefix, String message, String tag) {
        Log.w(tag, prefix + message);
    }
}
