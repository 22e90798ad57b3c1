/*
 * Stands for kotlin's MatchResult (its matcher-backed implementation): one regex match, with the
 * matcher positioned on it and the matched text as value().
 */
package app.text;

import java.util.regex.Matcher;

public final class RegexMatch {
    public final Matcher matcher;

    public RegexMatch(Matcher matcher) {
        this.matcher = matcher;
    }

    public String value() {
        return matcher.group();
    }
}
