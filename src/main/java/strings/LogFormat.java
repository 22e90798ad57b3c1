/*
 * Joins the pieces of a log line.
 */
package strings;

public final class LogFormat {
    private LogFormat() {
    }

    public static String join(String a, String b, String c, String d, String e) {
        return a + b + c + d + e;
    }
}
