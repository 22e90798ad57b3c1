/*
 * Selects pendingTurns entries of one call directory (kind 0): an entry's value is the pair
 * (call directory name, turn start epoch ms).
 */
package app.lorrilio;

import java.util.Map;

import kotlin.Pair;

public final class CallEntryFilter {
    public final String callDirName;
    public final int kind;

    public CallEntryFilter(String callDirName, int kind) {
        this.callDirName = callDirName;
        this.kind = kind;
    }

    public boolean test(Object entry) {
        return callDirName.equals(((Pair) ((Map.Entry) entry).getValue()).getFirst());
    }
}
