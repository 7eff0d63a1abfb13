/*
 * Collects KeyValue pairs into a LinkedHashMap, which keeps a key's first position when a later
 * pair overwrites it: pairs a→1, b→2, a→3 give {a=3, b=2}.
 */
package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import tuple.KeyValue;

/**
 * Builds maps from key-value pairs.
 */
public final class MapBuilder {
    private MapBuilder() {
    }

    /** A map of the pairs in their order; a later pair replaces an earlier one with the same key. */
    public static Map<Object, Object> of(KeyValue... pairs) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (KeyValue pair : pairs) {
            map.put(pair.key, pair.value);
        }
        return map;
    }
}
