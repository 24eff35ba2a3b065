/*
 * Holds the model id shared by the export and import contexts, and loads the model cache on first
 * request before reusing it.
 */
package kd.epm.epbs.business.model.transfer.context;

import java.util.HashSet;
import java.util.Set;

import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/*
 * 系统模型传输上下文
 */

public abstract class ModelContext {
    /**
     * Because this set is static, every context returns the same mutable set, seeded with 0.
     */
    public static Set<Long> fixIdSet = new HashSet<>(10);

    static {
        fixIdSet.add(0L);
    }

    public static final String SALT = "ModelTransfer";

    //模型的id
    private final long modelId;

    private EpbsModelCache modelCache;


    public ModelContext(long modelId) {
        this.modelId = modelId;
    }

    public long getModelId() {
        return modelId;
    }

    /**
     * The cache loads lazily without locking and is fetched once per context.
     */
    public EpbsModelCache getModelCache() {
        if (modelCache == null) {
            modelCache = EpbsModelCacheHelper.get(modelId);
        }
        return modelCache;
    }

    public Set<Long> getFixIdSet() {
        return fixIdSet;
    }
}
