/*
 * Stands for kotlin string helpers: contains (a char among the given chars) and sliceBetween,
 * kotlin's trim(vararg chars) for two chars: the text without those chars at either end.
 */
package app.text;

public final class StringSlicer {
    private StringSlicer() {
    }

    public static boolean contains(String chars, char c) {
        return chars.indexOf(c) >= 0;
    }

    public static String sliceBetween(String s, char first, char second) {
        int start = 0;
        int end = s.length();
        while (start < end && (s.charAt(start) == first || s.charAt(start) == second)) {
            start++;
        }
        while (end > start && (s.charAt(end - 1) == first || s.charAt(end - 1) == second)) {
            end--;
        }
        return s.substring(start, end);
    }
}
