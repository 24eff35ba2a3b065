package kd.epm.epbs.common.model.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.ThreadCache;

/**
 * Access to the cached models, one instance per model kept in the process.
 */
public class EpbsModelCacheHelper {

    private static final Map<Long, EpbsModelCache> CACHE = new ConcurrentHashMap<>(16);

    private static final String THREAD_KEY = "epbs.buildmodel.modelcache#";

    /**
     * The model's cache. A model that is not found gives a cache of an empty model (id 0), which
     * is not kept, so the model is looked for again on the next call. Within a request that
     * builds the model, the fresh cache built for it is given.
     */
    public static EpbsModelCache get(long modelId) {
        EpbsModelCache modelCache = ThreadCache.get(THREAD_KEY + modelId);
        if (modelCache != null) {
            return modelCache;
        }
        modelCache = CACHE.get(modelId);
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

    /**
     * For a request that changes the model's structure: drops the kept cache and reads the model
     * afresh; the fresh instance is kept for the rest of the request only, so what the request
     * saves next is read again.
     */
    public static EpbsModelCache getCacheClearThreadOnlyForBuildModel(long modelId) {
        invalidateModelKeyById(modelId);
        EpbsModelCache modelCache = EpbsModelCache.load(modelId);
        ThreadCache.put(THREAD_KEY + modelId, modelCache);
        return modelCache;
    }

    /**
     * Drops the model's cache, so the next call reads it again.
     */
    public static void invalidateModelKeyById(long modelId) {
        CACHE.remove(modelId);
        ThreadCache.remove(THREAD_KEY + modelId);
    }
}
