/*
 * listOf wraps the array without copying, so set writes through to it while add and remove throw.
 */
package collections;

import java.util.Arrays;
import java.util.List;

/**
 * List construction helpers.
 */
public final class ListUtil {
    private ListUtil() {
    }

    /** A fixed-size list backed by the given items. */
    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        return Arrays.asList(items);
    }
}
