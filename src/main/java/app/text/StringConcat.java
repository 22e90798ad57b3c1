/*
 * String-building helper of the speech responses' toString.
 */
package app.text;

public final class StringConcat {
    private StringConcat() {
    }

    public static String concat(StringBuilder sb, String text, String suffix) {
        return sb.append(text).append(suffix).toString();
    }
}
