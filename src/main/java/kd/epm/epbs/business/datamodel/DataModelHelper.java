/*
 * Holds static queries around data models. One query maps main models to data models through the
 * epdm_dm_preset table. Another loads the parameter rows of ETL tasks. A third reads the bizext
 * text of data models and turns it into a pair of numbers, for one model or for many. One
 * deprecated method maps one label code to another.
 */
package kd.epm.epbs.business.datamodel;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

public class DataModelHelper {

    public static final String ID = "id";

    public static final String FORM_ID = "epdm_etl_task";

    public static final String NUMBER = "number";

    /**
     * Field paths into the params entry of the task form are built by adding this prefix, as in
     * "params.param_number".
     */
    public static final String PARAMS_PREFIX = "params.";

    public static final String PARAM_NUMBER = "param_number";

    public static final String PARAM_NAME = "param_name";

    public static final String PARAM_VALUE = "param_value";

    public static final String PARAM_DESC = "param_desc";

    public static final String PARAM_TYPE = "param_type";

    public static final String PARAM_VAR_BASEDATA = "param_var_basedata";

    /**
     * 从预置获取数据模型id
     * @param dmMainIds
     * @return mainModelId -> 数据模型id
     */
    public static Map<Long, Long> getDataModelResMainIdMap(Collection<Long> dmMainIds) {
        QFilter filter = new QFilter(EpdmDmPresetEnum.mainmodel.s(), "in", dmMainIds);
        DynamicObjectCollection list = QueryServiceHelper.query("epdm_dm_preset",
                String.join(",", EpdmDmPresetEnum.datamodel.s(), EpdmDmPresetEnum.mainmodel.s()), filter.toArray());
        // If a main model appears in more than one preset row, the merge function keeps the first
        // data model id that was found. Main ids with no preset row are left out of the map.
        return list.stream().collect(Collectors.toMap(
                e -> e.getLong(EpdmDmPresetEnum.mainmodel.s()),
                    e -> e.getLong(EpdmDmPresetEnum.datamodel.s()),
                (k1, k2) -> k1
        ));
    }

    /**
     * 基于API来转换label为value
     * @param value - String 值
     * @return
     */
    @Deprecated
    public static String transLabelValueByApi(String value) {
        // Maps "1" to "2", "2" to "3" and "3" to "1", and maps any other value to "1". A null
        // value throws NullPointerException, because a switch on a null String does so.
        switch (value) {
            case "1":
                return "2";
            case "2":
                return "3";
            case "3":
                return "1";
            default:
                return "1";
        }
    }

    /**
     * 获取任务及参数列表
     * @param taskIds
     * @return
     */
    public static DynamicObjectCollection getParamsByTaskIds(List<Long> taskIds) {
        // 按任务id查询
        QFilter qFilter = new QFilter(ID, "in", taskIds);

        String number = PARAMS_PREFIX + PARAM_NUMBER;
        String name = PARAMS_PREFIX + PARAM_NAME;
        String value = PARAMS_PREFIX + PARAM_VALUE;
        String var = PARAMS_PREFIX + PARAM_VAR_BASEDATA;
        String desc = PARAMS_PREFIX + PARAM_DESC;
        String type = PARAMS_PREFIX + PARAM_TYPE;

        // Selects the task id and number, each parameter field, and the number and name of the
        // base data that the parameter variable refers to.
        String selectFields = String.join(",", ID, NUMBER, number, name, value, desc, type, var, var + ".number", var + ".name");

        // 过滤有参数的
        QFilter paramQFilter = new QFilter(number, "is not null", null);

        // The two filters are combined, so only rows whose parameter number is not null are
        // returned for the given tasks.
        DynamicObjectCollection query = QueryServiceHelper.query(FORM_ID, selectFields, new QFilter[] {qFilter, paramQFilter});
        return query;

    }

    /**
     * 获取数据模型的模型类型和数据库id
     * @param dataModelId
     * @return
     */
    public static Pair<Long, Long> getBizModelInfo(Long dataModelId) {
        DynamicObject dmModelDyn = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(),
                String.join(",", EpdmDatamodelEnum.bizext.s(), EpdmDatamodelEnum.appid.s()),
                new QFilter(EpdmDatamodelEnum.id.s(), "=", dataModelId)
                        .toArray());
        // 取出数据模型的类型和模型id提供后续检查
        if (dmModelDyn != null) {
            String bizExt = dmModelDyn.getString(EpdmDatamodelEnum.bizext.s());
            if (StringUtils.isNotEmpty(bizExt)) {
                // 数据模型bizExt格式为models=dbModelId+","+bizModelId+","+bizModelType
                String[] bizExts = bizExt.split(",");
                // Only a value with exactly three parts is accepted. The first and third parts
                // become the pair, and the middle part is skipped. For example, "11,22,33" gives
                // (11, 33).
                if (bizExts.length == 3) {
                    return new Pair<>(IDUtils.toLong(bizExts[0]), IDUtils.toLong(bizExts[2]));
                }
            }
        }
        // Returns null when no data model has this id, when bizext is empty, or when bizext does
        // not have three parts.
        return null;
    }

    /**
     * 批量获取业务模型信息
     * @param dataModelIdSet
     * @return
     */
    public static Map<Long, Pair<Long, Long>> getBizModelInfoMap(Set<Long> dataModelIdSet) {
        // Data models whose bizext is empty or does not have three parts get no entry, so callers
        // must handle keys that are missing from the map.
        Map<Long, Pair<Long, Long>> map = new HashMap<>(16);
        // 基于数据模型的id批量查询bizModelId、dbModelId
        DynamicObjectCollection dmModelDynCollection = QueryServiceHelper.query(EpdmDatamodelEnum.getFormId(),
                String.join(",", EpdmDatamodelEnum.bizext.s(), EpdmDatamodelEnum.appid.s(), ID),
                new QFilter(EpdmDatamodelEnum.id.s(), "in", dataModelIdSet).toArray());
        for (DynamicObject dynamicObject : dmModelDynCollection) {
            String bizExt = dynamicObject.getString(EpdmDatamodelEnum.bizext.s());
            if (StringUtils.isNotEmpty(bizExt)) {
                // 数据模型bizExt格式为models=dbModelId+","+bizModelId+","+bizModelType
                String[] bizExts = bizExt.split(",");
                if (bizExts.length == 3) {
                    // The key is the data model id from the selected id field, and the value is
                    // the (first part, third part) pair from bizext.
                    map.put(dynamicObject.getLong(ID), new Pair<>(IDUtils.toLong(bizExts[0]),
                            IDUtils.toLong(bizExts[2])));
                }
            }
        }
        return map;
    }
}
