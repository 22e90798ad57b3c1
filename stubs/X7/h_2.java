/*
 * Stands for kotlin.text.Regex (minified X7.h_2), which callers build with a second int argument
 * (java.util.regex flags, 0 at every site). The work is handed on to the real kotlin.text.Regex in
 * regex; a(input) is containsMatchIn.
 */
package X7;

import java.util.regex.Pattern;

public final class h_2 {
    public final kotlin.text.Regex regex;

    public h_2(String pattern) {
        this(pattern, 0);
    }

    public h_2(String pattern, int flags) {
        this.regex = new kotlin.text.Regex(Pattern.compile(pattern, flags));
    }

    public boolean a(CharSequence input) {
        return regex.containsMatchIn(input);
    }
}
