/*
 * A comparator that applies a base order and breaks its ties by a second key chosen by kind.
 * Kind 1: frame sidecars (JSONObject) by "atEpochMs", earliest first.
 */
package app.compare;

import java.util.Comparator;

import org.json.JSONObject;

public final class ComparatorAdapter implements Comparator<Object> {
    public final Comparator base;
    public final int kind;

    public ComparatorAdapter(Comparator base, int kind) {
        this.base = base;
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        int first = base.compare(a, b);
        if (first != 0 || kind != 1) return first;
        return Long.compare(((JSONObject) a).optLong("atEpochMs"), ((JSONObject) b).optLong("atEpochMs"));
    }
}
