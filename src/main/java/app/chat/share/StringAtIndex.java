/*
 * Maps an index to the string at that position of a JSON array (an empty string when there is
 * none); used to join a frame's QR payloads. Kinds 0 and 1 do the same.
 */
package app.chat.share;

import org.json.JSONArray;

import kotlin.jvm.functions.Function1;

public final class StringAtIndex implements Function1 {
    public final JSONArray array;
    public final int kind;

    public StringAtIndex(JSONArray array, int kind) {
        this.array = array;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object index) {
        return array.optString(((Number) index).intValue());
    }
}
