/*
 * Lets the chat check use the speech PII model (kind 1): intents scores a chat message with the
 * model, given the text before it, and gives the labels scoring at least PiiRules.threshold as
 * (label, score) pairs, highest score first.
 */
package app.lorrilio;

import app.pii.PiiRules;
import app.pii.PolicyRule;

import kotlin.Pair;

import java.util.ArrayList;
import java.util.List;

public final class ChatPolicyWrapper {
    public final PolicyRule rule;
    public final int kind;

    public ChatPolicyWrapper(PolicyRule rule, int kind) {
        this.rule = rule;
        this.kind = kind;
    }

    public List<Pair> intents(String text, String previousText) {
        float[] scores = rule.score(text, previousText);
        ArrayList<Pair> intents = new ArrayList<>();
        for (int i = 0; i < scores.length; i++) {
            if (scores[i] >= PiiRules.threshold) {
                intents.add(new Pair(rule.labels.get(i), Float.valueOf(scores[i])));
            }
        }
        intents.sort((a, b) -> Float.compare((Float) b.getSecond(), (Float) a.getSecond()));
        return intents;
    }
}
