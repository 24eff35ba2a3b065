package kd.epm.epbs.common.cache.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The application's text cache: values are kept for the time given when they are loaded.
 */
public class AppCacheServiceHelper {

    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>(64);

    /**
     * The cached value of the key; when there is none or it has expired, the loader's value, kept
     * for ttlSeconds. A null value is not kept.
     */
    public static String getOrLoad(String key, int ttlSeconds, Supplier<String> loader) {
        Entry entry = CACHE.get(key);
        if (entry != null && !entry.isExpired()) {
            return entry.value;
        }
        String value = loader.get();
        if (value != null) {
            CACHE.put(key, new Entry(value, System.currentTimeMillis() + ttlSeconds * 1000L));
        } else {
            CACHE.remove(key);
        }
        return value;
    }

    /**
     * The cached value of the key, or null when there is none or it has expired.
     */
    public static String get(String key) {
        Entry entry = CACHE.get(key);
        return entry == null || entry.isExpired() ? null : entry.value;
    }

    public static String getString(String key) {
        return get(key);
    }

    /**
     * Keeps the value until it is removed.
     */
    public static void put(String key, String value) {
        CACHE.put(key, new Entry(value, Long.MAX_VALUE));
    }

    /**
     * Keeps the value for ttlSeconds.
     */
    public static void put(String key, String value, int ttlSeconds) {
        CACHE.put(key, new Entry(value, System.currentTimeMillis() + ttlSeconds * 1000L));
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }

    public static void clear() {
        CACHE.clear();
    }

    private static class Entry {
        private final String value;

        private final long expireAt;

        Entry(String value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }

        boolean isExpired() {
            return System.currentTimeMillis() >= expireAt;
        }
    }
}
