/*
 * Stands for kotlin's collectionSizeOrDefault: the size of a collection, or the default for any
 * other iterable (used to size a new list).
 */
package util;

import kotlin.collections.CollectionsKt;

public final class CollectionSizes {
    private CollectionSizes() {
    }

    public static int sizeOrDefault(Iterable iterable, int defaultSize) {
        return CollectionsKt.collectionSizeOrDefault(iterable, defaultSize);
    }
}
