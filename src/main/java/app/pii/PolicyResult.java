/*
 * The chat check's verdict on one message: the personal values found in it, the model's intents
 * (label and score) above the threshold, the block reason when the message must not be shown
 * (else null), the text with its values masked (null when there is nothing to mask) and the
 * earlier messages that must now be masked too (id -> masked text), because this message
 * completes a number split across them.
 */
package app.pii;

import java.util.List;
import java.util.Map;

import kotlin.Pair;

public final class PolicyResult {
    public final List<PolicyValue> values;
    public final List<Pair> intents;
    public final String block;
    public final String masked;
    public final Map<String, String> maskedEarlier;

    public PolicyResult(List<PolicyValue> values, List<Pair> intents, String block, String masked, Map<String, String> maskedEarlier) {
        this.values = values;
        this.intents = intents;
        this.block = block;
        this.masked = masked;
        this.maskedEarlier = maskedEarlier;
    }

    public boolean isFlagged() {
        return !values.isEmpty() || !intents.isEmpty();
    }
}
