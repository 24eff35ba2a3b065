package kd.epm.epbs.common.model.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Access to the cached models, one instance per model kept in the process.
 */
public class EpbsModelCacheHelper {

    private static final Map<Long, EpbsModelCache> CACHE = new ConcurrentHashMap<>(16);

    /**
     * The model's cache. A model that is not found gives a cache of an empty model (id 0), which
     * is not kept, so the model is looked for again on the next call.
     */
    public static EpbsModelCache get(long modelId) {
        EpbsModelCache modelCache = CACHE.get(modelId);
        if (modelCache == null) {
            modelCache = EpbsModelCache.load(modelId);
            if (modelCache.getModel().getId() != 0L) {
                EpbsModelCache kept = CACHE.putIfAbsent(modelId, modelCache);
                if (kept != null) {
                    modelCache = kept;
                }
            }
        }
        return modelCache;
    }
}
