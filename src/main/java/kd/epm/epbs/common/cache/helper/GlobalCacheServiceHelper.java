package kd.epm.epbs.common.cache.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.epm.epbs.common.cache.ICache;
import kd.epm.epbs.common.cache.ILoader;
import kd.epm.epbs.common.enums.CacheTypeEnum;

/**
 * Caches shared by all requests.
 */
public class GlobalCacheServiceHelper {

    /**
     * Seconds a temporary value is kept.
     */
    private static final int TEMPORARY_TIMEOUT = 300;

    private static final TemporaryCache TEMPORARY_CACHE = new TemporaryCache(TEMPORARY_TIMEOUT);

    private static final CommonCache COMMON_CACHE = new CommonCache();

    /**
     * The cache for values kept until they are cleared.
     */
    public static CommonCache getCommonCache() {
        return COMMON_CACHE;
    }

    /**
     * The cache for values that may be a little stale: each value is dropped a fixed time after it
     * was loaded.
     */
    public static TemporaryCache getTemporaryCache() {
        return TEMPORARY_CACHE;
    }

    /**
     * The temporary value of the key; when there is none or it has expired, the loader's value,
     * kept for the temporary time.
     */
    public static <T> T getOrLoadNode(String key, ILoader<T> loader) {
        return TEMPORARY_CACHE.getOrLoad(key, loader::load);
    }

    /**
     * Puts the value under the key in the cache of the type, replacing any value there.
     */
    public static void replaceCache(CacheTypeEnum type, String key, Object value) {
        if (type == CacheTypeEnum.TemporaryCache) {
            TEMPORARY_CACHE.invalidateByKey(key);
            TEMPORARY_CACHE.getOrLoad(key, () -> value);
        } else if (value == null) {
            COMMON_CACHE.invalidateByKey(key);
        } else {
            COMMON_CACHE.cache.put(key, value);
        }
    }

    public static class TemporaryCache implements ICache {

        private final Map<String, Entry> cache = new ConcurrentHashMap<>(64);

        private final long timeoutMillis;

        TemporaryCache(int timeoutSeconds) {
            this.timeoutMillis = timeoutSeconds * 1000L;
        }

        /**
         * The cached value of the key; when there is none or it has expired, the loader's value.
         * A null value is not kept.
         */
        @SuppressWarnings("unchecked")
        public <T> T getOrLoad(String key, Supplier<T> loader) {
            Entry entry = cache.get(key);
            if (entry != null && System.currentTimeMillis() < entry.expireAt) {
                return (T) entry.value;
            }
            T value = loader.get();
            if (value != null) {
                cache.put(key, new Entry(value, System.currentTimeMillis() + timeoutMillis));
            } else {
                cache.remove(key);
            }
            return value;
        }

        @Override
        public Object getIfPresent(String key) {
            Entry entry = cache.get(key);
            return entry != null && System.currentTimeMillis() < entry.expireAt ? entry.value : null;
        }

        @Override
        public void invalidateByKey(String key) {
            cache.remove(key);
        }

        @Override
        public void invalidateStartsWithKey(String prefix) {
            cache.keySet().removeIf(key -> key.startsWith(prefix));
        }

        @Override
        public void invalidateAll() {
            cache.clear();
        }
    }

    public static class CommonCache implements ICache {

        private final Map<String, Object> cache = new ConcurrentHashMap<>(64);

        @Override
        public Object getIfPresent(String key) {
            return cache.get(key);
        }

        @Override
        public void invalidateByKey(String key) {
            cache.remove(key);
        }

        @Override
        public void invalidateStartsWithKey(String prefix) {
            cache.keySet().removeIf(key -> key.startsWith(prefix));
        }

        @Override
        public void invalidateAll() {
            cache.clear();
        }
    }

    private static class Entry {
        private final Object value;

        private final long expireAt;

        Entry(Object value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }
}
