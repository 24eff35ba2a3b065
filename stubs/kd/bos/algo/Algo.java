// Stand-in for the platform's algo entry point: named environments, and the in-process store of
// cached data sets kept by cache id.
package kd.bos.algo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.env.Environment;
import kd.bos.exception.KDException;

public abstract class Algo {
    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    public static Algo create(String name) {
        return new Env(name);
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet ds = cacheId == null ? null : CACHE.get(cacheId);
        if (ds == null) {
            throw new KDException("Cached data set " + cacheId + " does not exist.");
        }
        return ds;
    }

    public static void removeCacheDataSet(String cacheId) {
        if (cacheId != null) {
            CACHE.remove(cacheId);
        }
    }

    static void putCacheDataSet(CachedDataSet ds) {
        CACHE.put(ds.getCacheId(), ds);
    }

    /** The environment a data set is created in; it only carries its name. */
    private static final class Env extends Algo implements Environment {
        private final String name;

        Env(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
