package kd.epm.epbs.common.cache.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.epbs.common.cache.ICache;
import kd.epm.epbs.common.cache.ILoader;

/**
 * The in-process caches of the module by purpose: the common cache of computed data sets and the
 * cache of extended-dimension members.
 */
public class CacheGenFactory {

    private static final LocalCache COMMON_CACHE = new LocalCache();

    private static final LocalCache EXT_DIM_MEMBER_CACHE = new LocalCache();

    private CacheGenFactory() {
    }

    public static LocalCache getCommonCache() {
        return COMMON_CACHE;
    }

    public static LocalCache getExtDimMemberCache() {
        return EXT_DIM_MEMBER_CACHE;
    }

    /**
     * Values by key, kept until invalidated.
     */
    public static class LocalCache implements ICache {

        private final Map<String, Object> cache = new ConcurrentHashMap<>(64);

        /**
         * The cached value of the key, loaded and kept when there is none. A null value is not
         * kept.
         */
        public Object getOrLoad(String key, ILoader<?> loader) {
            Object value = cache.get(key);
            if (value == null) {
                value = loader.load();
                if (value != null) {
                    cache.put(key, value);
                }
            }
            return value;
        }

        @Override
        public Object getIfPresent(String key) {
            return cache.get(key);
        }

        @Override
        public void invalidateByKey(String key) {
            cache.remove(key);
        }

        public void invalidateByKeys(String[] keys) {
            for (String key : keys) {
                cache.remove(key);
            }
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
}
