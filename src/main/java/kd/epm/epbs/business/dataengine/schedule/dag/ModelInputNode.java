/*
 * Turns a data model into a row-source input for the algo engine. buildSql resolves the model's
 * table and any route suffix, settles the row metadata from the model's field list, and stores a
 * select statement containing a $SELECT_FIELDS placeholder. buildAlgoInput then turns that
 * statement into either a JdbcInput or a DbInput. The calls must run in that order, since
 * buildAlgoInput throws while sql is still null. linkCfg is state the two calls share: buildSql
 * may write its "route" entry, and buildAlgoInput reads "dbType", "route" and "algoKey" from it.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DbInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataengine.computing.inputs.JdbcInput;
import kd.epm.epbs.business.dataengine.schedule.ScheduleUtils;
import kd.epm.epbs.business.dataengine.schedule.helper.RuleJobServiceHelper;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.util.D;

import org.jetbrains.annotations.NotNull;

/**
 * 模型输入
 */
public class ModelInputNode extends InputNode {
    /**
     * Link settings read by key: "dbType" picks the kind of input, "route" and "algoKey" feed
     * DbInput, and buildSql may overwrite "route".
     */
    private Map<String, Object> linkCfg;
    /**
     * Raw text placed after "where" in the generated statement; when empty, the statement has no
     * where clause.
     */
    private String condition;
    private long model;
    /**
     * Passed unchanged to JdbcInput or DbInput together with the statement.
     */
    private Object[] params;
    /**
     * Null until buildSql or setSql runs; buildAlgoInput refuses to build while it is null.
     */
    private String sql = null;

    /**
     * Any dbType other than self or CURRENTDB (compared ignoring case, and including a missing
     * one) goes to JdbcInput with the statement as stored; only the local path substitutes the
     * select list.
     */
    @Override
    public Input buildAlgoInput() {
        if (null == sql) {
            throw new KDBizException(ResManager.loadKDString(
                    "请先调用buildSql()方法构建数据查询SQL。",
                    "ModelInputNode_1", "epm-epml-business"));
        }
        String dbType = (String) this.linkCfg.get("dbType");
        if (!("self".equalsIgnoreCase(dbType) ||
                "CURRENTDB".equalsIgnoreCase(dbType))) {
            return new JdbcInput(this.linkCfg, this.sql, this.params, this.rowMeta);
        }
        // The select list comes from rowMeta, and when it is empty the placeholder is left in
        // place. The replacement rewrites sql itself, so a later call finds nothing left to
        // replace.
        String selectFields = ScheduleUtils.buildSelectFields(this.rowMeta);
        if (!StringUtils.isEmpty(selectFields)) {
            this.sql = this.sql.replace("$SELECT_FIELDS", selectFields);
        }

        // 未配置algoKey时，以节点编号生成名称
        if (StringUtils.isEmpty(D.s(this.linkCfg.get("algoKey")))) {
            // With no algoKey, a node numbered 7 gets the name "algoKey-7".
            return new DbInput("algoKey-" + getNumber(), (String) this.linkCfg.get("route"), this.sql, this.params, this.rowMeta);
        } else {
            return new DbInput(D.s(this.linkCfg.get("algoKey")), (String) this.linkCfg.get("route"), this.sql, this.params, this.rowMeta);
        }
    }

    /**
     * Must run before buildAlgoInput, and after rowMeta is set if a caller wants its own column
     * set, because an empty rowMeta is replaced here by the model's full field list.
     */
    public void buildSql() {
        DynamicObject dmDy = queryDataModelCompatible(this.model);
        String table;
        // Only the fallback query in queryDataModelCompatible selects "table"; a record from
        // "epdm_dm" has no such property, so its number serves as the table name.
        if (dmDy.containsProperty("table")) {
            table = dmDy.getString("table");
        } else {
            table = dmDy.getString("number");
        }
        // A name such as "t_sales@fidb" splits into table "t_sales" and route "fidb"; the check is
        // pos > 0, so a name that begins with "@" is kept whole and yields no route.
        int pos = table.indexOf("@");
        String dbRoute = "";
        if (pos > 0) {
            dbRoute = table.substring(pos + 1);
            table = table.substring(0, pos);
        }

        // 从模型中获取的字段及数据类型
        JSONArray dmFields = getDataModelFields(this.model);
        // Both branches below need the field list, so a model with no fields stops here.
        if (null == dmFields || dmFields.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "模型：%s没有字段定义。", "ModelInputNode_2", "epm-epml-business"),
                    dmDy.getString("number")));
        }

        // 未定义RowMeta时，按模型字段构建
        if (null == this.rowMeta || this.rowMeta.getFieldCount() == 0) {
            int size = dmFields.size();
            Field[] fields = new Field[size];
            for (int i = 0; i < size; i++) {
                JSONObject obj = dmFields.getJSONObject(i);
                // Each field's data_type text must map to a known enum value; the build fails on
                // the first type that does not.
                DataModelFieldDataTypeEnum dataType = DataModelFieldDataTypeEnum.getBy(obj.getString("data_type"));
                if (null == dataType) {
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "暂时不支持数据类型：%s。", "ModelInputNode_3", "epm-epml-business"),
                            obj.getString("data_type")));
                }
                fields[i] = new Field(obj.getString("field"), obj.getString("label"), dataType.toAlgoDataType(), true);
            }
            this.rowMeta = new RowMeta(fields);
        } else {
            // A caller-supplied rowMeta is kept as it is, but each of its names must match some
            // model field ignoring case, found by a nested scan over the model fields.
            int size = this.rowMeta.getFieldCount();
            // 检查定义的字段是否在模型中可以找到
            for (int i = 0; i < size; i++) {
                String field = this.rowMeta.getFieldName(i);
                boolean find = false;
                for (Object obj : dmFields) {
                    JSONObject jObj = (JSONObject) obj;
                    if (field.equalsIgnoreCase(jObj.getString("field"))) {
                        find = true;
                        break;
                    }
                }

                if (!find) {
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "RowMeta中定义的字段%1$s在模型%2$s中没有定义。",
                            "ModelInputNode_4", "epm-epml-business"),
                            field, dmDy.getString("number")));
                }
            }
        }

        // For example, table "t_sales" and condition "year = ?" give "select $SELECT_FIELDS from
        // t_sales where year = ?"; buildAlgoInput fills in the placeholder.
        if (StringUtils.isEmpty(this.condition)) {
            this.sql = "select $SELECT_FIELDS from " + table;
        } else {
            this.sql = "select $SELECT_FIELDS from " + table + " where " + this.condition;
        }
        // The route taken from the table suffix replaces linkCfg's "route" only for the local
        // database types; for any other dbType the suffix is dropped.
        String dbType = (String) this.linkCfg.get("dbType");
        if (("self".equalsIgnoreCase(dbType) ||
                "CURRENTDB".equalsIgnoreCase(dbType))
                && !StringUtils.isEmpty(dbRoute)) {
            this.linkCfg.put("route", dbRoute);
        }
    }


    /**
     * Looks the model up in "epdm_dm" first and, when it is not there, in the form named by
     * EpdmDatamodelEnum; it throws only when neither holds the id. Which form answered decides
     * whether the result carries "table", which buildSql relies on.
     */
    public DynamicObject queryDataModelCompatible(@NotNull Object pkId) {
        QFilter qFilter = new QFilter("id", "=", pkId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epdm_dm",
                "id,number,name,catalog.number,details_tag", new QFilter[]{qFilter});
        if (dynamicObject == null) {
            dynamicObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(),
                    "id,number,name,catalog,table", new QFilter[]{qFilter});
            if (dynamicObject == null) {
                throw new KDBizException(ResManager.loadKDString(
                        "数据模型不存在。", "DataModelServiceHelper_1", "epm-epml-business"));
            }
        }
        return dynamicObject;
    }

    /**
     * Maps each field name to its label using getDataModelFields; a repeated field name keeps the
     * last label, and a model with no fields gives an empty map.
     */
    public Map<String, String> getLabelMappingById(@NotNull Object pkId) {
        Map<String, String> labelMapping = new HashMap<>(16);
        JSONArray fields = getDataModelFields(pkId);
        if (fields == null || fields.isEmpty()) {
            return labelMapping;
        }
        fields.forEach(obj -> {
            JSONObject jsonObject = (JSONObject) obj;
            labelMapping.put(jsonObject.getString("field"), jsonObject.getString("label"));
        });
        return labelMapping;
    }

    /**
     * Preset rows match when either mainmodel or datamodel equals pkId. With no such rows it falls
     * back to RuleJobServiceHelper's DynamicObject overload on the model from "epdm_dm", and throws
     * if the id is not there.
     */
    public JSONArray getDataModelFields(@NotNull Object pkId) {
        // 先按mainmodel和datamodel字段查询
        QFilter qFilter = new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=", pkId)
                .or(new QFilter(EpdmDmPresetEnum.datamodel.name(), "=", pkId));
        // The selected columns are the enum constants' string forms, joined with commas.
        String select = EpdmDmPresetEnum.isprimary + "," + EpdmDmPresetEnum.field + "," +
                EpdmDmPresetEnum.required + "," + EpdmDmPresetEnum.datatype + "," +
                EpdmDmPresetEnum.content + "," + EpdmDmPresetEnum.id;
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(),
                select, new QFilter[]{qFilter});
        if (null != dynamicObjects && !dynamicObjects.isEmpty()) {
            // Each preset row becomes an object with the keys the rest of this class reads (field,
            // label, data_type), plus is_primary_key, is_required and id, with id stored as text.
            JSONArray rows = new JSONArray(dynamicObjects.size());
            dynamicObjects.forEach(dy -> {
                JSONObject r = new JSONObject();
                r.put("is_primary_key", EpdmDmPresetEnum.isprimary.getBoolean(dy));
                r.put("field", EpdmDmPresetEnum.field.getString(dy));
                r.put("is_required", EpdmDmPresetEnum.required.getBoolean(dy));
                r.put("data_type", EpdmDmPresetEnum.datatype.getString(dy));
                r.put("label", EpdmDmPresetEnum.content.getString(dy));
                r.put("id", EpdmDmPresetEnum.id.getLong(dy) + "");
                rows.add(r);
            });
            return rows;
        }

        DynamicObject dynamicObject = queryDataModel(pkId);
        return RuleJobServiceHelper.getDataModelFields(dynamicObject);
    }

    /**
     * Unlike queryDataModelCompatible, this consults only "epdm_dm" and selects the columns that
     * RuleJobServiceHelper receives; an unknown id throws.
     */
    public DynamicObject queryDataModel(@NotNull Object pkId) {
        QFilter qFilter = new QFilter("id", "=", pkId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epdm_dm",
                "id,number,name,catalog,catalog.number,remark,details_tag,type", new QFilter[]{qFilter});
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString(
                    "数据模型不存在。", "DataModelServiceHelper_1", "epm-epml-business"));
        }
        return dynamicObject;
    }


    public Map<String, Object> getLinkCfg() {
        return linkCfg;
    }

    public void setLinkCfg(Map<String, Object> linkCfg) {
        this.linkCfg = linkCfg;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }

    public long getModel() {
        return model;
    }

    public void setModel(long model) {
        this.model = model;
    }

    public String getSql() {
        return sql;
    }

    /**
     * Setting sql directly lets buildAlgoInput run without buildSql; the local path still replaces
     * any $SELECT_FIELDS in the statement.
     */
    public void setSql(String sql) {
        this.sql = sql;
    }

}
