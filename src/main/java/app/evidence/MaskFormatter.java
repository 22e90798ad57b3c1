/*
 * Masks a PII value before it goes into an evidence record or a chat result. E-mail and UPI ids
 * keep the first character of the name and the domain ("r***@gmail.com"); in any other value
 * every run of 4 or more digits is masked, keeping its first and last two digits when it has 8 or
 * more ("9876543210" -> "98******10"), so a note naming a second number is masked too. A chat
 * handle keeps its @ and first character.
 */
package app.evidence;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MaskFormatter {
    private static final Pattern DIGIT_RUN = Pattern.compile("[0-9]{4,}");

    private MaskFormatter() {
    }

    public static String mask(String type, String value) {
        // a chat handle keeps its @ and first character ("@ravi_k" -> "@r*****")
        if ("HANDLE".equals(type) && value.length() > 2) {
            return value.substring(0, 2) + "*".repeat(value.length() - 2);
        }
        int at = value.indexOf('@');
        if (("EMAIL".equals(type) || "UPI".equals(type)) && at > 0) {
            return value.charAt(0) + "*".repeat(at - 1) + value.substring(at);
        }
        Matcher m = DIGIT_RUN.matcher(value);
        StringBuilder out = new StringBuilder();
        int last = 0;
        while (m.find()) {
            String run = m.group();
            int keep = run.length() >= 8 ? 2 : 0;
            out.append(value, last, m.start())
                    .append(run, 0, keep)
                    .append("*".repeat(run.length() - 2 * keep))
                    .append(run, run.length() - keep, run.length());
            last = m.end();
        }
        return out.append(value.substring(last)).toString();
    }

    /** The same masking under the name the chat check uses. */
    public static String format(String type, String value) {
        return mask(type, value);
    }
}
