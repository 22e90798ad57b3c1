/*
 * Stands for kotlin's joinToString$default as the minified code calls it: each bit of defaultsMask
 * picks the default of one argument (1 separator ", ", 2 prefix "", 4 postfix "", 32 no transform).
 */
package app.collections;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class ListFormatter {
    private ListFormatter() {
    }

    public static String join(Iterable<?> items, CharSequence separator, CharSequence prefix, CharSequence postfix,
            Object transform, int defaultsMask) {
        return CollectionsKt.joinToString(items,
                (defaultsMask & 1) != 0 ? ", " : separator,
                (defaultsMask & 2) != 0 ? "" : prefix,
                (defaultsMask & 4) != 0 ? "" : postfix,
                -1, "...",
                (defaultsMask & 32) != 0 ? null : (Function1) transform);
    }
}
