package kd.epm.epbs.common.model.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.epbs.common.model.bean.DimensionBean;

/**
 * Access to the cached members, one instance per model and dimension kept in the process.
 */
public class EpbsMemberCacheHelper {

    private static final Map<String, EpbsMemberCache> CACHE = new ConcurrentHashMap<>(16);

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
        return CACHE.computeIfAbsent(modelId + "|" + dimension.getId(), k -> new EpbsMemberCache(dimension));
    }
}
