/*
 * Null-tolerant emptiness checks for maps, and in-place removal of the entries that a key-value
 * predicate accepts.
 */
package kd.epm.epbs.common.util;

import java.util.Map;
import java.util.function.BiPredicate;

public class MapUtils {

    public static boolean isNotEmpty(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return !isNotEmpty(map);
    }

    /**
     * Removes the entries the test accepts, in place.
     */
    public static <K, V> void removeWithValue(Map<K, V> map, BiPredicate<K, V> test) {
        // Removal goes through the entry set, so an unmodifiable map throws
        // UnsupportedOperationException.
        map.entrySet().removeIf(e -> test.test(e.getKey(), e.getValue()));
    }
}
