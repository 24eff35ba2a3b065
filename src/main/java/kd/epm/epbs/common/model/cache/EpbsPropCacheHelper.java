package kd.epm.epbs.common.model.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.epbs.common.model.bean.DimensionBean;

/**
 * Access to the cached property values, one instance per model and dimension kept in the process.
 */
public class EpbsPropCacheHelper {

    private static final Map<String, EpbsPropCache> CACHE = new ConcurrentHashMap<>(16);

    /**
     * The property values of the dimension with this number, or null when the model has none.
     */
    public static EpbsPropCache get(long modelId, String dimNumber) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        DimensionBean dimension = modelCache.getDimension(dimNumber);
        if (dimension == null) {
            return null;
        }
        EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(modelId, dimension.getId());
        return CACHE.computeIfAbsent(modelId + "|" + dimension.getId(),
                k -> new EpbsPropCache(modelCache, dimension.getId(), memberCache));
    }

    /**
     * The property values of the dimension with this id, or null when the model has none.
     */
    public static EpbsPropCache get(long modelId, long dimensionId) {
        DimensionBean dimension = EpbsModelCacheHelper.get(modelId).getDimensionById(dimensionId);
        return dimension == null ? null : get(modelId, dimension.getNumber());
    }

    /**
     * Drops the property values of the dimension in every model.
     */
    public static void invalidate(long dimensionId) {
        CACHE.keySet().removeIf(key -> key.endsWith("|" + dimensionId));
    }
}
