/*
 * Static helpers for the data engine schedule that turn JSON job settings and data-model metadata
 * into query filters, typed parameter values and row layouts (RowMeta or RowMetaEntity arrays).
 * Filters come from JSON arrays of property/cp/type/value objects. Nested "or" and "and" arrays
 * are folded into each top-level filter through a recursive call. getQFilterBy, getParamValue and
 * stringValue all pick a typed value by an upper-cased type name ending in "TYPE". Layouts are
 * built from explicit field lists, entity metadata, OLAP dimension and metric names, or preset
 * data-model records, and buildSelectFields renders a RowMeta back into select text. No state is
 * kept between calls.
 */
package kd.epm.epbs.business.dataengine.schedule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataengine.DataEngineException;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.enums.computing.FuncParamRefEnum;
import kd.epm.epbs.business.dataengine.enums.computing.RuleJobRequestTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.bean.RuleJobConfig;
import kd.epm.epbs.business.dataengine.schedule.entity.FuncParamEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.RowMetaEntity;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.common.database.RowMetaPlus;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.util.ArrayUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

public class ScheduleUtils {

    /**
     * A shallow shape test with no parsing: after trimming, the text must start with "{" and end
     * with "}". So "[1]" gives false and "{oops}" gives true.
     */
    public static boolean isJsonString(String json) {
        return !StringUtils.isEmpty(json)
                && json.trim().startsWith("{")
                && json.trim().endsWith("}");
    }

    /**
     * Round-trips through JSON text: the value under key is serialized, then parsed into clazz. A
     * missing key returns null without serializing anything.
     */
    public static <T> T getFromJSONObjectProperty(JSONObject jsonObject, String key, Class<T> clazz) {
        if (!jsonObject.containsKey(key)) {
            return null;
        }
        String json = JSON.toJSONString(jsonObject.get(key));
        return JSON.parseObject(json, clazz);
    }

    /**
     * Works in two modes. With parent null, element i becomes filters[i], and that element's own
     * "or"/"and" arrays are merged into it by a recursive call that passes the new filter as
     * parent. With a parent, each element is joined to the parent by opt and the returned array is
     * left with null slots. Example:
     * [{property:"a",cp:"=",value:1,"or":[{property:"b",cp:"=",value:2}]}] yields one filter, a=1
     * combined with OR b=2.
     */
    public static QFilter[] jsonObjectToQFilters(JSONObject jsonObject, String key, QFilter parent, String opt) {
        if (!jsonObject.containsKey(key)) {
            return new QFilter[0];
        }
        JSONArray jsonArray = jsonObject.getJSONArray(key);
        // A key that is present but holds JSON null also yields an empty result, not an exception.
        if (null == jsonArray) {
            return new QFilter[0];
        }
        int size = jsonArray.size();
        QFilter[] filters = new QFilter[size];
        for (int i = 0; i < size; i++) {
            JSONObject jsonObj = jsonArray.getJSONObject(i);
            String property = jsonObj.getString("property");
            String cp = jsonObj.getString("cp");
            // Every element must carry both property and cp, at any nesting depth. The first bad
            // element aborts the whole conversion.
            if (StringUtils.isEmpty(property)) {
                throw new KDBizException(ResManager.loadKDString("过滤条件的属性字段“property”不能为空。", "ScheduleUtils_1", "epm-epml-business"));
            }
            if (StringUtils.isEmpty(cp)) {
                throw new KDBizException(ResManager.loadKDString("过滤条件的比较方式“cp”不能为空。", "ScheduleUtils_2", "epm-epml-business"));
            }
            String type = jsonObj.getString("type");
            // In parent mode, an opt other than "or" or "and" still validates the element but
            // drops it. This branch does not descend into the element's own nested arrays, so only
            // one level of nesting is honoured.
            if (null != parent) {
                if ("or".equalsIgnoreCase(opt)) {
                    parent.or(getQFilterBy(property, cp, type, jsonObj.get("value")));
                } else if ("and".equalsIgnoreCase(opt)) {
                    parent.and(getQFilterBy(property, cp, type, jsonObj.get("value")));
                }
            } else {
                filters[i] = getQFilterBy(property, cp, type, jsonObj.get("value"));

                // The "or" children are attached before the "and" children, so a filter carrying
                // both combines them in that order through QFilter's chaining.
                String optKey = "or";
                if (null != jsonObj.getJSONArray(optKey) && !jsonObj.getJSONArray(optKey).isEmpty()) {
                    jsonObjectToQFilters(jsonObj, optKey, filters[i], optKey);
                }
                optKey = "and";
                if (null != jsonObj.getJSONArray(optKey) && !jsonObj.getJSONArray(optKey).isEmpty()) {
                    jsonObjectToQFilters(jsonObj, optKey, filters[i], optKey);
                }
            }
        }
        return filters;
    }

    /**
     * An empty type falls through to D.s. Other type names are matched case-insensitively through
     * a ROOT-locale upper-case, which avoids locale-specific case mapping. Unlike stringValue, no
     * "TYPE" suffix is added here, so "string" reaches the default branch, and unknown names fall
     * back instead of throwing.
     */
    public static QFilter getQFilterBy(String property, String cp, String type, Object value) {
        if (StringUtils.isEmpty(type)) {
            return new QFilter(property, cp, D.s(value));
        }
        type = type.toUpperCase(Locale.ROOT);
        switch (type) {
            case "BOOLEANTYPE":
                return new QFilter(property, cp, D.x(value));
            case "INTEGERTYPE":
                return new QFilter(property, cp, D.i(value));
            case "LONGTYPE":
                return new QFilter(property, cp, D.l(value));
            case "DOUBLETYPE":
                return new QFilter(property, cp, D.d(value));
            case "BIGDECIMALTYPE":
                return new QFilter(property, cp, D.n(value));
            case "DATETYPE":
                // Dates are first turned into text and then parsed by stringValue, so a bad date
                // surfaces as that method's KDBizException.
                return new QFilter(property, cp, stringValue(D.s(value), "DATETYPE"));
            case "TIMESTAMPTYPE":
                return new QFilter(property, cp, D.t(value));
            case "NULLTYPE":
                // NULLTYPE ignores the supplied value and filters against null.
                return new QFilter(property, cp, null);
            case "STRINGTYPE":
                return new QFilter(property, cp, String.valueOf(value));
            default:
                return new QFilter(property, cp, D.s(value));

        }
    }

    /**
     * An ENV reference is looked up in FuncEnvMap, keyed by the parameter's "value". When the map
     * is null or has no such key, the code falls through to reading "value" as a literal of the
     * declared type. The "type" entry is expected to be present here.
     */
    public static Object getParamValue(JSONObject param, Map<String, FuncEnv> FuncEnvMap) {
        String type = param.getString("type");
        FuncParamRefEnum ref = FuncParamRefEnum.getBy(param.getString("ref"));
        if (ref == FuncParamRefEnum.ENV && null != FuncEnvMap) {
            String key = param.getString("value");
            FuncEnv funcEnv = FuncEnvMap.get(key);
            if (null != funcEnv) {
                return funcEnv.getValue();
            }
        }
        // Each branch reads "value" with fastjson's matching typed getter, so conversion of
        // strings such as "12" to numbers happens inside fastjson.
        type = type.toUpperCase(Locale.ROOT);
        switch (type) {
            case "BOOLEANTYPE":
                return param.getBoolean("value");
            case "INTEGERTYPE":
                return param.getInteger("value");
            case "LONGTYPE":
                return param.getLong("value");
            case "DOUBLETYPE":
                return param.getDouble("value");
            case "BIGDECIMALTYPE":
                return param.getBigDecimal("value");
            case "DATETYPE":
                return param.getDate("value");
            case "TIMESTAMPTYPE":
                return param.getTimestamp("value");
            case "NULLTYPE":
                return null;
            case "STRINGTYPE":
                return param.getString("value");
            // Unrecognised types return the raw JSON value unchanged.
            default:
                return param.get("value");
        }
    }

    /**
     * The name reported by DataType goes through the same suffix normalisation as a plain string.
     */
    public static Object stringValue(String val, DataType dataType) {
        return stringValue(val, dataType.getName());
    }

    /**
     * Type names are normalised before matching: "integer" becomes "INTEGERTYPE", and "DateType"
     * becomes "DATETYPE". Any failure, including the unsupported-type case and conversion errors,
     * is rewrapped as a KDBizException that carries only the original message.
     */
    public static Object stringValue(String val, String type) {
        try {
            type = type.toUpperCase(Locale.ROOT);
            if (!type.endsWith("TYPE")) {
                type = type + "TYPE";
            }
            switch (type) {
                case "BOOLEANTYPE":
                    return D.x(val);
                case "INTEGERTYPE":
                    return D.i(val);
                case "LONGTYPE":
                    return D.l(val);
                case "DOUBLETYPE":
                    return D.d(val);
                case "BIGDECIMALTYPE":
                    return D.n(val);
                case "DATETYPE":
                    return DateTimeUtils.parseDate(val, D.getDateFormat(val));
                case "TIMESTAMPTYPE":
                    return D.t(val);
                case "NULLTYPE":
                    return null;
                case "STRINGTYPE":
                    return val;
                default:
                    throw new KDBizException(String.format(ResManager.loadKDString("不支持的数据类型%s。",
                            "ScheduleUtils_3", "epm-epml-business"), type));
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Returns null, not an empty layout, when the key is missing or null. Each element supplies
     * name, alias and a type name resolved by RowMetaPlus, for example
     * {"name":"amt","alias":"a","type":"BigDecimalType"}. The fourth Field argument is false here,
     * whereas dmPresetToRowMeta passes true.
     */
    public static RowMeta jsonObjectToRowMeta(JSONObject jsonObject, String key) {
        if (!jsonObject.containsKey(key)) {
            return null;
        }
        JSONArray jsonArray = jsonObject.getJSONArray(key);
        if (null == jsonArray) {
            return null;
        }
        int size = jsonArray.size();
        Field[] fields = new Field[size];
        for (int i = 0; i < size; i++) {
            JSONObject jsonObj = jsonArray.getJSONObject(i);
            fields[i] = new Field(jsonObj.getString("name"), jsonObj.getString("alias"),
                    getDataTypeBy(jsonObj.getString("type")), false);
        }
        return new RowMeta(fields);
    }

    public static DataType getDataTypeBy(String type) {
        return RowMetaPlus.getDataTypeByName(type);
    }


    /**
     * A blank dynamic object is created only to read its type's properties, giving one field per
     * property in iteration order. The type is chosen from the suffix of the lower-cased property
     * class name, and the test order matters. For example, "java.util.date" gives DateType,
     * "java.math.bigdecimal" ends with "decimal" and gives BigDecimalType, and a "datetime" suffix
     * is caught by the date test before it could reach the "time" test.
     */
    public static RowMeta entityToRowMeta(String entityName) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityName);
        int size = dy.getDynamicObjectType().getProperties().size();
        Field[] fields = new Field[size];
        int idx = 0;
        for (IDataEntityProperty pro : dy.getDynamicObjectType().getProperties()) {
            // Properties with no declared type, and any class name that matches no suffix, become
            // UnknownType rather than being skipped, so the field count always equals the property
            // count.
            if (null == pro.getPropertyType()) {
                fields[idx] = new Field(pro.getName(), DataType.UnknownType);
            } else {
                String clazz = pro.getPropertyType().getName().toLowerCase(Locale.ROOT);
                if (clazz.endsWith("string")) {
                    fields[idx] = new Field(pro.getName(), DataType.StringType);
                } else if (clazz.endsWith("date") || clazz.endsWith("datetime")) {
                    fields[idx] = new Field(pro.getName(), DataType.DateType);
                } else if (clazz.endsWith("boolean")) {
                    fields[idx] = new Field(pro.getName(), DataType.BooleanType);
                } else if (clazz.endsWith("double")) {
                    fields[idx] = new Field(pro.getName(), DataType.DoubleType);
                } else if (clazz.endsWith("integer")) {
                    fields[idx] = new Field(pro.getName(), DataType.IntegerType);
                } else if (clazz.endsWith("long") || clazz.endsWith("dynamicobject")) {
                    fields[idx] = new Field(pro.getName(), DataType.LongType);
                } else if (clazz.endsWith("timestamp") || clazz.endsWith("time")) {
                    fields[idx] = new Field(pro.getName(), DataType.TimestampType);
                } else if (clazz.endsWith("decimal")) {
                    fields[idx] = new Field(pro.getName(), DataType.BigDecimalType);
                } else {
                    fields[idx] = new Field(pro.getName(), DataType.UnknownType);
                }
            }
            idx++;
        }
        return new RowMeta(fields);
    }


    /**
     * Dimensions always come first as StringType, followed by the metrics. Metrics are StringType
     * when isStringMetric is set, otherwise BigDecimalType. Example: dims ["org","period"],
     * metrics ["amt"], false gives org:String, period:String, amt:BigDecimal. Names are trimmed,
     * blank entries throw, and duplicates are not checked.
     */
    public static RowMetaEntity[] olapFieldsToRowMeta(String[] dims, String[] metrics, boolean isStringMetric) {
        if (null == dims || dims.length == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s列表不能为空。",
                    "ScheduleUtils_7", "epm-epml-business"), "dims"));
        }
        if (null == metrics || metrics.length == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s列表不能为空。",
                    "ScheduleUtils_7", "epm-epml-business"), "metrics"));
        }
        int size = dims.length + metrics.length;
        int idx = 0;
        RowMetaEntity[] fields = new RowMetaEntity[size];
        for (int i = 0; i < dims.length; i++) {
            if (StringUtils.isEmpty(dims[i])) {
                throw new KDBizException(ResManager.loadKDString("fields列表值不能为空。", "ScheduleUtils_4", "epm-epml-business"));
            }
            String pro = dims[i].trim();
            fields[idx++] = new RowMetaEntity(pro, DataType.StringType);
        }

        for (String metric : metrics) {
            if (StringUtils.isEmpty(metric)) {
                throw new KDBizException(ResManager.loadKDString("fields列表值不能为空。", "ScheduleUtils_4", "epm-epml-business"));
            }
            String pro = metric.trim();
            if (isStringMetric) {
                fields[idx++] = new RowMetaEntity(pro, DataType.StringType);
            } else {
                fields[idx++] = new RowMetaEntity(pro, DataType.BigDecimalType);
            }
        }

        return fields;
    }



    /**
     * The preset's datatype must resolve in DataModelFieldDataTypeEnum. The field name is trimmed,
     * then pre is prepended untrimmed and is used as both name and alias; pre "a_" with field "
     * amount " gives "a_amount".
     */
    public static RowMetaEntity dmPresetDyToRowMetaEntity(DynamicObject dy, String pre) {
        String dtType = EpdmDmPresetEnum.datatype.getString(dy);
        DataModelFieldDataTypeEnum type = DataModelFieldDataTypeEnum.getBy(dtType);
        if (null == type) {
            throw new KDBizException(String.format(ResManager.loadKDString("不支持的数据类型：%s。",
                    "ScheduleUtils_5", "epm-epml-business"), dtType));
        } else {
            String name = EpdmDmPresetEnum.field.getString(dy);
            if (StringUtils.isEmpty(name)) {
                throw new KDBizException(ResManager.loadKDString("RowMete构建错误：name=NULL。", "ScheduleUtils_6", "epm-epml-business"));
            }
            name = name.trim();
            if(!StringUtils.isEmpty(pre)){
                name = pre + name;
            }
            return new RowMetaEntity(name, name, type.toAlgoDataType());
        }
    }

    /**
     * Applies the same datatype and name checks as the RowMetaEntity variant, but takes no prefix.
     * It returns a parameter marked "CONST" whose field is the trimmed name.
     */
    public static FuncParamEntity dmPresetDyToFuncParamEntity(DynamicObject dy) {
        String dtType = EpdmDmPresetEnum.datatype.getString(dy);
        DataModelFieldDataTypeEnum type = DataModelFieldDataTypeEnum.getBy(dtType);
        if (null == type) {
            throw new KDBizException(String.format(ResManager.loadKDString("不支持的数据类型：%s。",
                    "ScheduleUtils_5", "epm-epml-business"), dtType));
        } else {
            String name = EpdmDmPresetEnum.field.getString(dy);
            if (StringUtils.isEmpty(name)) {
                throw new KDBizException(ResManager.loadKDString("RowMete构建错误：name=NULL。", "ScheduleUtils_6", "epm-epml-business"));
            }
            name = name.trim();
            FuncParamEntity funcParam = new FuncParamEntity(type.toAlgoDataType(), name, "CONST");
            funcParam.setField(name);
            return funcParam;

        }
    }

    /**
     * Joins field names into select text, adding " AS alias" only when the alias is set and
     * differs from the name. Example: a (alias a), b (alias x) and _ENV_user give "a,b AS x".
     * Empty names and names starting with "_ENV" are left out, so the result can be "" even for a
     * non-empty meta.
     */
    public static String buildSelectFields(RowMeta rowMeta) {
        if (null == rowMeta || rowMeta.getFieldCount() < 1) {
            return "";
        }
        StringBuilder select = new StringBuilder();
        for (Field f : rowMeta.getFields()) {
            if (StringUtils.isEmpty(f.getName()) || f.getName().startsWith("_ENV")) {
                continue;
            }
            String field = f.getName();
            if (!StringUtils.isEmpty(f.getAlias()) && !f.getAlias().equals(f.getName())) {
                field += " AS " + f.getAlias();
            }
            // The comma is decided from the builder's length rather than the loop position, so
            // skipped fields never leave a leading or doubled comma.
            if (select.length() < 1) {
                select.append(field);
            } else {
                select.append(",").append(field);
            }
        }
        return select.toString();
    }

    /**
     * Each non-null entry is cloned into an array of the same length. Null slots stay null, and
     * the input array itself must not be null.
     */
    public static RowMetaEntity[] copyRowMeta(RowMetaEntity[] rowMetaEntities) {
        RowMetaEntity[] rowMeta = new RowMetaEntity[rowMetaEntities.length];
        for (int i = 0; i < rowMetaEntities.length; i++) {
            RowMetaEntity entitie = rowMetaEntities[i];
            if (null != entitie) {
                rowMeta[i] = entitie.clone();
            }
        }
        return rowMeta;
    }

    /**
     * Appends a clone of newRowMeta unless an existing entry matches its name through eq. On a
     * match the same input array is returned rather than a copy, while every other path returns
     * fresh clones. A null or nameless newRowMeta just yields a copy.
     */
    public static RowMetaEntity[] addRowMeta(RowMetaEntity[] rowMetaEntities, RowMetaEntity newRowMeta) {
        if (null != newRowMeta && !StringUtils.isEmpty(newRowMeta.getName())) {
            for (RowMetaEntity rowMetaEntity : rowMetaEntities) {
                if (rowMetaEntity.eq(newRowMeta.getName())) {
                    return rowMetaEntities;
                }
            }
            RowMetaEntity[] rowMeta = new RowMetaEntity[rowMetaEntities.length + 1];
            for (int i = 0; i < rowMetaEntities.length; i++) {
                rowMeta[i] = rowMetaEntities[i].clone();
            }
            rowMeta[rowMetaEntities.length] = newRowMeta.clone();
            return rowMeta;
        } else {
            return copyRowMeta(rowMetaEntities);
        }
    }


    /**
     * Same as the three-argument form with no metric column to append.
     */
    public static RowMetaEntity[] modelFieldsToRowMeta(JSONArray modelFields, RuleJobConfig reqCfg) {
        return modelFieldsToRowMeta(modelFields, reqCfg, null);
    }

    /**
     * Insert requests take their columns from getCols and others from getFields. Each requested
     * column is matched against modelFields by its "field" entry, and its data_type is converted
     * to an algo DataType. Columns with no match are dropped without error, except in OLAP
     * requests, which retry with BizModelErInitHelper.convertFieldName. Example: fields
     * ["org","period"] with a numeric metric "amt" absent from them gives org, period and SUM(amt)
     * aliased amt.
     */
    public static RowMetaEntity[] modelFieldsToRowMeta(JSONArray modelFields, RuleJobConfig reqCfg, String metric) {
        if (null == modelFields) {
            return null;
        }
        String[] properties;
        if (reqCfg.isInsert()) {
            properties = ArrayUtils.clone(reqCfg.getCols());
        } else {
            properties = reqCfg.getFields();
        }

        // When two model fields share a "field" value, the later one wins.
        Map<String, JSONObject> fieldMap = new HashMap<>(modelFields.size());
        for (int i = 0; i < modelFields.size(); i++) {
            JSONObject obj = modelFields.getJSONObject(i);
            fieldMap.put(obj.getString("field"), obj);
        }


        // A null modelFields returns null before this check, so an empty column list throws only
        // when model metadata was supplied.
        if (null == properties || properties.length == 0) {
            throw new KDBizException(ResManager.loadKDString("fields列表值不能为空。", "ScheduleUtils_4", "epm-epml-business"));
        }
        List<RowMetaEntity> fields = new ArrayList<>();
        boolean addMetric = true;
        for (String property : properties) {
            if (StringUtils.isEmpty(property)) {
                throw new KDBizException(ResManager.loadKDString("fields列表值不能为空。", "ScheduleUtils_4", "epm-epml-business"));
            }
            // The metric is matched against the requested column before trimming. Once it is found
            // among the requested columns, it is not appended again at the end.
            if (addMetric
                    && property.equals(metric)) {
                addMetric = false;
            }
            String pro = property.trim();
            if (fieldMap.containsKey(pro)) {
                String dtType = fieldMap.get(pro).getString("data_type");
                DataModelFieldDataTypeEnum type = DataModelFieldDataTypeEnum.getBy(dtType);
                if (null == type) {
                    throw new KDBizException(String.format(ResManager.loadKDString("不支持的数据类型：%s。",
                            "ScheduleUtils_5", "epm-epml-business"), dtType));
                } else {
                    String name = fieldMap.get(pro).getString("field");
                    if (StringUtils.isEmpty(name)) {
                        throw new KDBizException(ResManager.loadKDString("RowMete构建错误：name=NULL。", "ScheduleUtils_6", "epm-epml-business"));
                    }
                    name = name.trim();
                    fields.add(new RowMetaEntity(name, type.toAlgoDataType()));
                }
            } else if(reqCfg.getType()== RuleJobRequestTypeEnum.OLAP
                    && fieldMap.containsKey(BizModelErInitHelper.convertFieldName(pro))){
                // In the OLAP fallback, the converted model field supplies the name and type,
                // while the alias keeps the caller's spelling, so result columns come back under
                // the requested names.
                String dtType =fieldMap.get(BizModelErInitHelper.convertFieldName(pro)).getString("data_type");
                DataModelFieldDataTypeEnum type = DataModelFieldDataTypeEnum.getBy(dtType);
                if (null == type) {
                    throw new KDBizException(String.format(ResManager.loadKDString("不支持的数据类型：%s。",
                            "ScheduleUtils_5", "epm-epml-business"), dtType));
                } else {
                    String name = fieldMap.get(BizModelErInitHelper.convertFieldName(pro)).getString("field");
                    String alias = pro;
                    if (StringUtils.isEmpty(name)) {
                        throw new KDBizException(ResManager.loadKDString("RowMete构建错误：name=NULL。", "ScheduleUtils_6", "epm-epml-business"));
                    }
                    name = name.trim();
                    fields.add(new RowMetaEntity(name, alias, type.toAlgoDataType()));
                }
            }
        }
        // The metric is appended only when it was not already requested and exists in the model
        // fields. An unknown metric is silently ignored.
        if (metric != null
                && addMetric
                && fieldMap.containsKey(metric)) {
            JSONObject jsonObject = fieldMap.get(metric);
            String dtType = jsonObject.getString("data_type");
            DataModelFieldDataTypeEnum type = DataModelFieldDataTypeEnum.getBy(dtType);
            if (null == type) {
                throw new KDBizException(String.format(ResManager.loadKDString("不支持的数据类型：%s。",
                        "ScheduleUtils_5", "epm-epml-business"), dtType));
            } else {
                String name = jsonObject.getString("field");
                if (StringUtils.isEmpty(name)) {
                    throw new KDBizException(ResManager.loadKDString("RowMete构建错误：name=NULL。", "ScheduleUtils_6", "epm-epml-business"));
                }
                name = name.trim();
                // Numeric metrics are wrapped as SUM(name) with the plain name as alias. Other
                // data types are appended unaggregated.
                if (DataModelFieldDataTypeEnum.isNumberType(dtType)) {
                    fields.add(new RowMetaEntity("SUM(" + name + ")", name, type.toAlgoDataType()));
                } else {
                    fields.add(new RowMetaEntity(name, type.toAlgoDataType()));
                }
            }
        }
        return fields.toArray(new RowMetaEntity[0]);
    }


    public static DataType getObjectDataType(Object value) {
        return DataSetRowUtil.getObjectDataType(value);
    }


    /**
     * Reads each preset map through the EpdmDmPresetEnum keys, using datatype for the type, field
     * for the name and content for the alias. Unlike dmPresetDyToRowMetaEntity, names are neither
     * trimmed nor checked for emptiness. Errors are raised as DataEngineException instead of
     * KDBizException, and an empty list is rejected up front.
     */
    public static RowMeta dmPresetToRowMeta(List<Map<String, Object>> fields) {
        if (CollectionUtils.isEmpty(fields)) {
            throw new DataEngineException(ResManager.loadKDString("fields列表值不能为空。", "ScheduleUtils_4", "epm-epml-business"));
        }
        Field[] fieldsArray = new Field[fields.size()];
        int i = 0;
        for (Map<String, Object> map : fields) {
            String dtType = D.s(map.get(EpdmDmPresetEnum.datatype.s()));
            DataModelFieldDataTypeEnum dataType = DataModelFieldDataTypeEnum.getBy(dtType);
            if (null == dataType) {
                throw new DataEngineException(String.format(ResManager.loadKDString("不支持的数据类型：%s。",
                        "ScheduleUtils_5", "epm-epml-business"), dtType));
            } else {
                String name = D.s(map.get(EpdmDmPresetEnum.field.s()));
                String alias = D.s(map.get(EpdmDmPresetEnum.content.s()));
                fieldsArray[i++] = new Field(name, alias, dataType.toAlgoDataType(), true);
            }
        }
        return new RowMeta(fieldsArray);
    }

}
