/*
 * Stands for the kotlin collection builders as the minified pigeon/library code calls them
 * (CollectionsKt.arrayListOf, listOf, a one-element list, and the index-overflow throw).
 */
package app.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class PigeonUtils {
    private PigeonUtils() {
    }

    public static ArrayList arrayListOf(Object... elements) {
        return new ArrayList<>(Arrays.asList(elements));
    }

    public static List listOf(Object... elements) {
        return Arrays.asList(elements);
    }

    public static List singletonList(Object element) {
        return Collections.singletonList(element);
    }

    public static void unreachable() {
        throw new ArithmeticException("Index overflow has happened.");
    }
}
