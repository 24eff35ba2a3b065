/*
 * Reads and maintains strategy records of the form "epbs_mc_strategy". Records with model_id 0 act
 * as shared defaults, and records with a positive model_id belong to one model. Reads merge
 * default and model rows into a map keyed by strategy number. Writes either upsert a model's
 * target rows from a JSON array or change fields of a master row, copying the default row into a
 * new model row when the model has none. The app number is derived from the model's source app
 * through AppUtils.getCommonAppNum.
 */
package kd.epm.epbs.business.erp.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.erp.bean.McStrategyBean;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.CloneHelper;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.TXUtils;

public class ErpMcStrategyHelper {

    public final static String FORM_ID = "epbs_mc_strategy";

    public static Map<String, McStrategyBean> getTargetBeans(Long modelId) {
        return getBeans(modelId, true);
    }

    public static Map<String, McStrategyBean> getMasterBeans(Long modelId) {
        return getBeans(modelId, false);
    }

    /**
     * modelId must be non-null because it is unboxed for the comparison. Zero or a negative id
     * returns an empty map without querying.
     */
    protected static Map<String, McStrategyBean> getBeans(Long modelId, boolean isTarget) {
        if (modelId > 0) {
            String appNum = AppUtils.getCommonAppNum(ModelCacheHelper.get(modelId).getModel().getSrcAppNum()).getAppNum();
            return getBeans(modelId, appNum, isTarget);
        }
        return Collections.emptyMap();
    }

    public static String getBeansString(Long modelId) {
        // The JSON string is cached in ThreadCache under a key that includes the model id, so
        // repeated calls with the same key reuse the first string. It holds master beans only
        // (istarget 0).
        return (String) ThreadCache.get("erp_mc_strategy_str" + modelId, () -> {
            JSONArray jsonArray = new JSONArray();
            getMasterBeans(modelId).forEach((k, v) -> {
                jsonArray.add(v.toJSONObject());
            });
            return jsonArray.toJSONString();
        });
    }

    public static Map<String, McStrategyBean> getBeans(Long modelId, String appNum, boolean isTarget) {
        Map<String, McStrategyBean> map = new LinkedHashMap<>(16);
        QFilter qFilter = new QFilter("appnum", "=", appNum);
        qFilter.and("istarget", "=", isTarget ? "1" : "0");
        // For model 0 only default rows are read; otherwise default and model rows are read.
        // getDys sorts by model_id then dseq, so for a number such as "S1" present in models 0 and
        // 5, the default row's setBaseInfo runs first and model 5's row runs second on the same
        // bean.
        DynamicObjectCollection query = getDys(new QFilter("model_id", "in", modelId == 0 ? Collections.singleton(0L) : Arrays.asList(0L, modelId)).and(qFilter));
        query.forEach(dy -> map.computeIfAbsent(dy.getString("number"), k -> new McStrategyBean()).setBaseInfo(dy));
        return map;
    }

    protected static DynamicObjectCollection getDys(QFilter qFilter) {
        DynamicObjectCollection query = QueryServiceHelper.query(FORM_ID, "id,number,name,appnum,model_id,ismodify,isaddsub,modifier_id,modifytime,config", qFilter.toArray(),
                "model_id,dseq");
        return query;
    }

    public static void updateTarget(Long modelId, JSONArray jsonArray) {
        String appNum = AppUtils.getCommonAppNum(ModelCacheHelper.get(modelId).getModel().getSrcAppNum()).getAppNum();
        QFilter qFilter = new QFilter("model_id", "=", modelId);
        QFilter qf = new QFilter("appnum", "=", appNum).and("istarget", "=", "1");
        // Only this model's own target rows are loaded; default rows are never updated here.
        DynamicObject[] dys = BusinessDataServiceHelper.load(FORM_ID, "number,config,ismodify,isaddsub,modifier,modifytime", new QFilter[]{qFilter, qf});
        // Collectors.toMap throws IllegalStateException if two loaded rows share a number.
        Map<String, DynamicObject> map = Arrays.stream(dys).collect(Collectors.toMap(e -> e.getString("number"), e -> e));
        List<DynamicObject> update = new ArrayList<>(10);
        List<DynamicObject> add = new ArrayList<>(10);

        // Each JSON element is matched by its "number". With no match, a new target row is created
        // for this model and app. Every key in the element, including number, is then set as a
        // field value on the row.
        jsonArray.forEach(v -> {
            JSONObject json = (JSONObject) v;
            DynamicObject dy = map.get(json.getString("number"));
            if (dy == null) {
                dy = BusinessDataServiceHelper.newDynamicObject(FORM_ID);
                dy.set("appnum", appNum);
                dy.set("model_id", modelId);
                dy.set("model", modelId);
                dy.set("istarget", "1");
                add.add(dy);
            } else {
                update.add(dy);
            }
            for (Map.Entry<String, Object> entry : json.entrySet()) {
                dy.set(entry.getKey(), entry.getValue());
            }
        });

        // Updates of existing rows and inserts of new rows run inside the one TXUtils.requiresNew
        // block.
        TXUtils.requiresNew(tx -> {
            SaveServiceHelper.update(update.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(add.toArray(new DynamicObject[0]));
        });

    }

    /**
     * When a positive model has no matching row, the lookup recurses with model 0 to load the
     * default row. It clones that row and points the clone at the model, so saving it inserts a
     * model row and leaves the default untouched. With model 0 the recursion stops after one load.
     */
    protected static DynamicObject getCopy(Long modelId, String number, String appnum, boolean istarget) {
        QFilter qFilter = new QFilter("model_id", "=", modelId);
        QFilter qf = new QFilter("number", "=", number).and("appnum", "=", appnum).and("istarget", "=", istarget ? "1" : "0");
        DynamicObject single = BusinessDataServiceHelper.loadSingle(FORM_ID, "number,appnum,model,name,istarget,ismodify,isaddsub,config,modifier,modifytime", new QFilter[]{qFilter, qf});
        if (modelId > 0 && single == null) {
            single = getCopy(0L, number, appnum, istarget);
            single = CloneHelper.clone(single);
            single.set("model_id", modelId);
            single.set("model", modelId);
        }
        return single;
    }

    public static void updateMaster(Long modelId, String number, Map<String, Object> map) {
        String appNum = AppUtils.getCommonAppNum(ModelCacheHelper.get(modelId).getModel().getSrcAppNum()).getAppNum();
        DynamicObject dy = getCopy(modelId, number, appNum, false);
        map.forEach((k, v) -> {
            // Each key is checked against the row's current integer value for that field. If bit
            // value 2 is set (current 3 gives 3 & 2 = 2), the update is refused. A current 1 gives
            // 0, so the new value is set. A refusal mid-map leaves earlier keys set only in
            // memory, since the save comes after the loop.
            if (((dy.getInt(k)) & 2) == 0) {
                dy.set(k, v);
            } else {
                throw new KDBizException(String.format("can't update field for '%s'", k));
            }
        });
        // After the save, an operation log entry records the strategy number and the map of
        // changed values.
        TXUtils.required(tx -> SaveServiceHelper.save(new DynamicObject[]{dy}));
        OperationLogUtil.writeLog("epbs_mc_strategy", OperationTypeEnum.UPDATE,
                new MultiLangEnumBridge("编码【%1$s 】变更了属性：%2$s", "ErpMcStrategyHelper_1", "epm-epbs-business", new Object[]{number, map.toString()}), modelId);
    }

    public static Collection<String> getRegisterApp() {
        Set<String> app = new HashSet<>(16);
        QFilter qFilter = new QFilter("model_id", "=", 0L);
        // Only default rows (model_id 0) are scanned, and the HashSet keeps each app number once.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(FORM_ID + "&app", FORM_ID, "appnum", qFilter.toArray(), null, -1)) {
            dataSet.forEach(row -> {
                app.add(row.getString("appnum"));
            });
        }
        return app;
    }

    /**
     * The filter targets default rows of the model's app. For a non-positive id the model is not
     * looked up and appNum keeps its initial value.
     */
    public static QFilter getPageQFilter(long modelId) {
        QFilter qFilter = new QFilter("model_id", "=", 0L);
        String appNum = "";
        if (modelId > 0) {
            appNum = AppUtils.getCommonAppNum(ModelCacheHelper.get(modelId).getModel().getSrcAppNum()).getAppNum();
        }
        qFilter.and("appnum", "=", appNum);
        return qFilter;
    }
}
