package kd.epm.epbs.common.cache.model;

import kd.epm.epbs.common.bean.BaseModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * Access to the cached models.
 */
public class ModelCacheHelper {

    /**
     * The model's cache; callers that work on dimensions take it as the EpbsModelCache it is. A
     * model that is not found gives a cache of an empty model (id 0).
     */
    @SuppressWarnings("unchecked")
    public static <T extends ModelCache> T get(Long modelId) {
        return (T) EpbsModelCacheHelper.get(modelId);
    }

    public static BaseModelBean getModel(Long modelId) {
        return get(modelId).getModel();
    }

    public static String getShowNumber(Long modelId) {
        return getModel(modelId).getShowNumber();
    }
}
