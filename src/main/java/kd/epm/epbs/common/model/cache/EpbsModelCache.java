package kd.epm.epbs.common.model.cache;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.bean.BaseModelBean;
import kd.epm.epbs.common.cache.model.ModelCache;
import kd.epm.epbs.common.model.bean.DimensionBean;

/**
 * The structure of one model: its dimensions, read from the entities of the application the model
 * was created in.
 */
public class EpbsModelCache extends ModelCache {

    private volatile Map<Long, DimensionBean> dimensionMap;

    private volatile Map<String, DimensionBean> dimensionNumberMap;

    EpbsModelCache(BaseModelBean model) {
        super(model);
    }

    static EpbsModelCache load(long modelId) {
        DynamicObject model = QueryServiceHelper.queryOne("epbs_model", "id,shownumber,srcappnum,name",
                new QFilter[]{new QFilter("id", "=", modelId)});
        if (model == null) {
            return new EpbsModelCache(new BaseModelBean());
        }
        return new EpbsModelCache(new BaseModelBean(model.getLong("id"), model.getString("shownumber"),
                model.getString("srcappnum"), model.getLocaleString("name")));
    }

    /**
     * The entity that holds the given kind of data for this model: each application keeps its
     * models' data in entities of its own, named as the product's with the application number in
     * place of the first part of the name, e.g. epbs_bizmodel gives emr_bizmodel for a model
     * created in emr.
     */
    public String getMetaDataEntity(String entity) {
        String appNum = getModel().getSrcAppNum();
        int end = entity.indexOf('_');
        if (appNum == null || appNum.isEmpty() || end < 0) {
            return entity;
        }
        return appNum + entity.substring(end);
    }

    /**
     * The dimension with this id, or null when the model has none.
     */
    public DimensionBean getDimensionById(long id) {
        loadDimensions();
        return dimensionMap.get(id);
    }

    /**
     * The dimension with this number, or null when the model has none.
     */
    public DimensionBean getDimension(String number) {
        loadDimensions();
        return dimensionNumberMap.get(number);
    }

    private void loadDimensions() {
        if (dimensionMap != null) {
            return;
        }
        synchronized (this) {
            if (dimensionMap != null) {
                return;
            }
            Map<Long, DimensionBean> byId = new LinkedHashMap<>(16);
            Map<String, DimensionBean> byNumber = new LinkedHashMap<>(16);
            for (DynamicObject row : QueryServiceHelper.query(getMetaDataEntity("epbs_dimension"), "id,number,dtypeid",
                    new QFilter[]{new QFilter("model", "=", getModel().getId())}, "dseq")) {
                DimensionBean dimension = new DimensionBean(row.getLong("id"), row.getString("number"),
                        DimTypeCacheHelper.get().getDimTypeById(row.getLong("dtypeid")));
                byId.put(dimension.getId(), dimension);
                byNumber.put(dimension.getNumber(), dimension);
            }
            dimensionNumberMap = Collections.unmodifiableMap(byNumber);
            dimensionMap = Collections.unmodifiableMap(byId);
        }
    }
}
