/*
 * Keeps one initialised ExtDimMemberCache per business model and dimension in a shared cache,
 * building it on first request.
 */
package kd.epm.epbs.business.model.cache;

import kd.epm.epbs.common.cache.factory.CacheGenFactory;

/**
 * @Description 扩展维度成员辅助类
 */
public class ExtDimMemberCacheHelper {
    private static final String EXT_DIM = "ext_dim.";
    public static ExtDimMemberCache get(long modelId, long bizModelId, String dimNumber) {
        // The key joins prefix, bizModelId and dimNumber with no separator, e.g. 5 and "Entity"
        // give "ext_dim.5Entity"; modelId is not part of it.
        return (ExtDimMemberCache) CacheGenFactory.getExtDimMemberCache().getOrLoad(EXT_DIM + bizModelId + dimNumber, () -> {
            ExtDimMemberCache extDimMemberCache = new ExtDimMemberCache(modelId, bizModelId, dimNumber);
            extDimMemberCache.init();
            return extDimMemberCache;
        });
    }

    public static void invalidate(long bizModelId, String dimNumber) {
        CacheGenFactory.getExtDimMemberCache().invalidateByKeys(new String[]{EXT_DIM + bizModelId + dimNumber});
    }
}
