// Stand-in for the platform's per-thread cache.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<Object, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key) {
        return (T) CACHE.get().get(key);
    }

    public static <T> T get(Object key, Supplier<?> loader) {
        return get(key, loader, false);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, Supplier<?> loader, boolean cacheNull) {
        Map<Object, Object> map = CACHE.get();
        if (map.containsKey(key)) {
            return (T) map.get(key);
        }
        T value = (T) loader.get();
        if (value != null || cacheNull) {
            map.put(key, value);
        }
        return value;
    }

    public static void put(Object key, Object value) {
        CACHE.get().put(key, value);
    }

    public static void remove(Object key) {
        CACHE.get().remove(key);
    }

    public static boolean exists(Object key) {
        return CACHE.get().containsKey(key);
    }

    public static void clear() {
        CACHE.get().clear();
    }
}
