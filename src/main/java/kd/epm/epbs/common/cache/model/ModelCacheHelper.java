package kd.epm.epbs.common.cache.model;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.bean.BaseModelBean;

/**
 * Access to the cached models.
 */
public class ModelCacheHelper {

    /**
     * The model's basics, read once per thread. A model that is not found gives an empty bean
     * (id 0).
     */
    public static BaseModelBean getModel(Long modelId) {
        return ThreadCache.get("epbs_model|" + modelId, () -> {
            DynamicObject model = QueryServiceHelper.queryOne("epbs_model", "id,shownumber",
                    new QFilter[]{new QFilter("id", "=", modelId)});
            if (model == null) {
                return new BaseModelBean();
            }
            return new BaseModelBean(model.getLong("id"), model.getString("shownumber"));
        });
    }
}
