package kd.epm.epbs.common.model.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.ThreadCache;
import kd.epm.epbs.common.model.bean.DimensionBean;

/**
 * Access to the cached members, one instance per model and dimension kept in the process.
 */
public class EpbsMemberCacheHelper {

    private static final Map<String, EpbsMemberCache> CACHE = new ConcurrentHashMap<>(16);

    private static final String THREAD_KEY = "epbs.buildmodel.membercache#";

    /**
     * The members of the dimension, or null when the model has no such dimension.
     */
    public static EpbsMemberCache get(long modelId, long dimensionId) {
        return get(modelId, EpbsModelCacheHelper.get(modelId).getDimensionById(dimensionId));
    }

    /**
     * The members of the dimension with this number, or null when the model has none.
     */
    public static EpbsMemberCache get(long modelId, String dimNumber) {
        return get(modelId, EpbsModelCacheHelper.get(modelId).getDimension(dimNumber));
    }

    private static EpbsMemberCache get(long modelId, DimensionBean dimension) {
        if (dimension == null) {
            return null;
        }
        String key = key(modelId, dimension.getId());
        EpbsMemberCache memberCache = ThreadCache.get(THREAD_KEY + key);
        if (memberCache != null) {
            return memberCache;
        }
        return CACHE.computeIfAbsent(key, k -> new EpbsMemberCache(modelId, dimension));
    }

    /**
     * For a request that changes the members: drops the kept cache and reads the members afresh;
     * the fresh instance is kept for the rest of the request only.
     */
    public static EpbsMemberCache getCacheClearThreadOnlyForBuildModel(long modelId, long dimensionId) {
        invalidate(modelId, dimensionId);
        DimensionBean dimension = EpbsModelCacheHelper.get(modelId).getDimensionById(dimensionId);
        if (dimension == null) {
            return null;
        }
        EpbsMemberCache memberCache = new EpbsMemberCache(modelId, dimension);
        ThreadCache.put(THREAD_KEY + key(modelId, dimensionId), memberCache);
        return memberCache;
    }

    /**
     * Drops the members of the dimension, so the next call reads them again.
     */
    public static void invalidate(long modelId, long dimensionId) {
        invalidate(modelId, dimensionId, true);
    }

    /**
     * Drops the members of the dimension; with clearPropCache, the dimension's property values too.
     */
    public static void invalidate(long modelId, long dimensionId, boolean clearPropCache) {
        String key = key(modelId, dimensionId);
        CACHE.remove(key);
        ThreadCache.remove(THREAD_KEY + key);
        if (clearPropCache) {
            EpbsPropCacheHelper.invalidate(dimensionId);
        }
    }

    private static String key(long modelId, long dimensionId) {
        return modelId + "|" + dimensionId;
    }
}
