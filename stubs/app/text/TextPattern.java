/*
 * Stands for kotlin.text.Regex under the name the PII patterns use: replace gives the input with
 * every match replaced; findAll gives each match, in order, as a RegexMatch.
 */
package app.text;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TextPattern {
    public final Pattern pattern;

    public TextPattern(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    public String replace(String input, String replacement) {
        return pattern.matcher(input).replaceAll(Matcher.quoteReplacement(replacement));
    }

    public List<RegexMatch> findAll(CharSequence input) {
        ArrayList<RegexMatch> matches = new ArrayList<>();
        Matcher scan = pattern.matcher(input);
        while (scan.find()) {
            // each match keeps a matcher of its own, positioned on that match
            Matcher own = pattern.matcher(input);
            own.find(scan.start());
            matches.add(new RegexMatch(own));
        }
        return matches;
    }
}
