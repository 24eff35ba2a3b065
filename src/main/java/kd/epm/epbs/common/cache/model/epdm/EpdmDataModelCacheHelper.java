/*
 * Builds one snapshot from three queries: every data model catalog, the EPDM rows of epbs_auth_set
 * and the model whose source application is EPDM. The constructor is private, so instances come
 * only from load, reached through get. Catalogs are linked to their parents only after all rows
 * are read. The same catalog map is held by the helper and handed to its auth-set cache, so both
 * see the same linked beans.
 */
package kd.epm.epbs.common.cache.model.epdm;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.cache.permset.EpdmAuthSetBeanCache;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * The data model catalogs of EPDM, the model they belong to and their auth sets, read once per
 * thread.
 */
public class EpdmDataModelCacheHelper {

    private final Map<Long, EpdmDataModelCateBean> dataModelCateMap;

    private final EpdmAuthSetBeanCache authSet;

    private final EpdmModel model;

    private EpdmDataModelCacheHelper(Map<Long, EpdmDataModelCateBean> dataModelCateMap, EpdmAuthSetBeanCache authSet, EpdmModel model) {
        this.dataModelCateMap = dataModelCateMap;
        this.authSet = authSet;
        this.model = model;
    }

    public static EpdmDataModelCacheHelper get() {
        // The loader runs only when this thread has no value under the key; later calls in the
        // thread get the same instance.
        return ThreadCache.get("epbs.epdm.datamodel", EpdmDataModelCacheHelper::load);
    }

    private static EpdmDataModelCacheHelper load() {
        Map<Long, EpdmDataModelCateBean> cates = new HashMap<>(64);
        // Parent ids are kept apart because a parent may come after its child in the query result.
        Map<Long, Long> parents = new HashMap<>(64);
        for (DynamicObject dy : QueryServiceHelper.query("epdm_datamodel_catalog", "id,name,parent", new QFilter[0])) {
            cates.put(dy.getLong("id"), new EpdmDataModelCateBean(dy.getLong("id"), dy.getString("name")));
            parents.put(dy.getLong("id"), dy.getLong("parent"));
        }
        // A parent id with no matching catalog, as for a top catalog, leaves the parent null.
        parents.forEach((id, parentId) -> cates.get(id).setParent(cates.get(parentId)));
        // Ids are taken from model_id and gathered into a set, so repeats collapse.
        Set<Long> cateIds = QueryServiceHelper.query("epbs_auth_set", "model_id",
                new QFilter("appnum", "=", AppTypeEnum.EPDM.getAppNum()).toArray())
                .stream().map(dy -> dy.getLong("model_id")).collect(Collectors.toSet());
        DynamicObject model = QueryServiceHelper.queryOne("epbs_model", "name",
                new QFilter("srcappnum", "=", AppTypeEnum.EPDM.getAppNum()).toArray());
        // With no EPDM model row, the application's description serves as the name.
        String modelName = model == null ? AppTypeEnum.EPDM.getDesc() : model.getString("name");
        return new EpdmDataModelCacheHelper(cates, new EpdmAuthSetBeanCache(cateIds, cates), new EpdmModel(modelName));
    }

    /**
     * Catalogs by id.
     */
    public Map<Long, EpdmDataModelCateBean> getDataModelCateMap() {
        return dataModelCateMap;
    }

    public EpdmAuthSetBeanCache getAuthSet() {
        return authSet;
    }

    public EpdmModel getModel() {
        return model;
    }

    /**
     * The model the data models belong to.
     */
    public static class EpdmModel {

        private final String nameString;

        EpdmModel(String nameString) {
            this.nameString = nameString;
        }

        public String getNameString() {
            return nameString;
        }
    }
}
