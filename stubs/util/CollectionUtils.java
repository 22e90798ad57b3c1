/*
 * Stands for kotlin's List.takeLast(n), with the count first as the minified call passes it: the
 * last n elements of a list (all of them when it is shorter).
 */
package util;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static List takeLast(int count, List list) {
        return CollectionsKt.takeLast(list, count);
    }
}
