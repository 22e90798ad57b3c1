/*
 * Formats model output for debug logs, by kind: 1 turns a label index into "LABEL=0.123" with
 * the model's labels and a score array.
 */
package app.report;

import app.pii.PolicyRule;

import java.util.Locale;

import kotlin.jvm.functions.Function1;

public final class ScoreFormatter implements Function1<Object, String> {
    private final int kind;
    private final Object model;
    private final Object scores;

    public ScoreFormatter(int kind, Object model, Object scores) {
        this.kind = kind;
        this.model = model;
        this.scores = scores;
    }

    @Override
    public String invoke(Object index) {
        if (kind != 1) throw new IllegalStateException("unknown formatter kind " + kind);
        int i = ((Number) index).intValue();
        return ((PolicyRule) model).labels.get(i) + "=" + String.format(Locale.ROOT, "%.3f", ((float[]) scores)[i]);
    }
}
