/*
 * String helpers of TurnTranscriber's log lines: logConcat logs prefix + detail as a warning under
 * tag, concat joins two pieces.
 */
package common;

import android.util.Log;

public final class StringConcat {
    private StringConcat() {
    }

    public static void logConcat(String prefix, String detail, String tag) {
        Log.w(tag, prefix + detail);
    }

    public static String concat(String a, String b) {
        return a + b;
    }
}
