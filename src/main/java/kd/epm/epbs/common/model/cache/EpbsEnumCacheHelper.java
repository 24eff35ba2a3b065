package kd.epm.epbs.common.model.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Access to the cached enumerations, one instance per model and enumeration kept in the process.
 */
public class EpbsEnumCacheHelper {

    private static final Map<String, EpbsEnumCache> CACHE = new ConcurrentHashMap<>(16);

    public static EpbsEnumCache get(long modelId, long itemId) {
        return CACHE.computeIfAbsent(modelId + "|" + itemId,
                k -> new EpbsEnumCache(EpbsModelCacheHelper.get(modelId), itemId));
    }

    /**
     * Drops the enumeration in every model, so the next call reads its values again.
     */
    public static void invalidate(long itemId) {
        CACHE.keySet().removeIf(key -> key.endsWith("|" + itemId));
    }
}
