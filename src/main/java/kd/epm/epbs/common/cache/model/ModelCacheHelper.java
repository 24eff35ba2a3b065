package kd.epm.epbs.common.cache.model;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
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

    /**
     * The model's name in the current language.
     */
    public static String getModelName(Long modelId) {
        ILocaleString name = getModel(modelId).getName();
        return name == null ? null : name.getLocaleValue();
    }

    /**
     * Drops the caches of the models in these rows (by their id), so they are read again.
     */
    public static void invalidateModelKey(Collection<DynamicObject> models) {
        for (DynamicObject model : models) {
            EpbsModelCacheHelper.invalidateModelKeyById(model.getLong("id"));
        }
    }
}
