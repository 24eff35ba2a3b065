/*
 * Builds and fills the rows of a paged entry grid that shows base-data records, either read from a
 * real entity into columns a0, a1, … or read from custom records in epbs_basedata into columns b0,
 * b1, …, and turns grid edits back into epbs_basedata objects. The usual order is getSelectFields
 * or createCustomSelectFields first, which write the select-field strings, headers and lock,
 * required and primary-key lists into the shared ModelEntryGrid. getFilterRule stores a serialized
 * filter in the same model, and setTotal, createBasicData and createPreEntryGrid then read those
 * model fields to count and load one page. Edits are collected per row id by
 * setCacheEntryentityChangeData and become saveable objects in createSaveBasicData, which maps
 * grid keys to real columns through the lists from getCustomSelectFieldModel. Other helpers build
 * catalog-tree query filters, open forms, and dispatch background jobs and decode their results.
 */
package kd.epm.epbs.business.bd.manage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataTaskResult;
import kd.epm.epbs.common.enums.BaseDataTypeEnum;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.QueryByPageServiceHelper;

import org.apache.commons.collections.CollectionUtils;

public class ManageHelper {
    /**
     * Size of COUNTLIST; with 30, the static block fills it with the Integers 0 through 29.
     */
    private static final Integer COUNT = 30;
    /**
     * Public, mutable and shared by every caller; it is filled once when the class loads and is
     * not rebuilt afterwards.
     */
    public static List COUNTLIST = new ArrayList();
    /**
     * Click-handler class name given to the job form in handleDysData, so clicks on the task
     * progress are routed to that class.
     */
    public static final String LISTTASKCLICKNAME = "kd.epm.epbs.business.bd.manage.DisclosureTaskClick";
    public static final String TASKEXPORTCLOSEBACK = "task_export_close_back";
    /**
     * Column name of the catalog reference, used by both getQFilter overloads when filtering list
     * rows by tree node.
     */
    public static final String CATALOG ="catalog";

    static {
        // Adds each index from 0 to COUNT - 1 in ascending order, so COUNTLIST.get(n) equals n.
        for (int i = 0; i < COUNT; i++) {
            COUNTLIST.add(i);
        }
    }

    public ManageHelper() {

    }

    /**
     * 查找form上的控件
     * @param key
     * @param plugIn
     * @return
     */
    public static Control findControl(String key, AbstractFormPlugin plugIn) {
        // Starts the recursive search at the items of the view's root control, so any control on
        // the form can be found, however deeply nested.
        FormRoot root = (FormRoot) plugIn.getView().getRootControl();
        return findControl(key, root.getItems());
    }

    /**
     * 查找form上的控件
     * @param key
     * @param items
     * @return
     */
    public static Control findControl(String key, List<Control> items) {
        // Depth-first preorder: a control's own key is tested before its children, and a
        // container's whole subtree is searched before its later siblings, so with duplicate keys
        // the first one in that order is returned.
        for (Control ctl : items) {
            if (StringUtils.equals(key, ctl.getKey()))
                return ctl;

            if (ctl instanceof Container) {
                // Only containers are descended into; leaf controls are matched by key alone.
                Control subCtl = findControl(key, ((Container) ctl).getItems());
                // A null from a subtree means no match there, so the search carries on with the
                // remaining siblings instead of returning.
                if (subCtl != null) return subCtl;
            }
        }

        // Null when no control in the tree has the key; callers must check for it.
        return null;
    }

    /**
     * 过滤
     * @param entityNumber
     * @param filterCondition
     * @return
     */
    public static FilterBuilder getFilterBuilder(String entityNumber, FilterCondition filterCondition) {
        // Resolves the entity's metadata by its number so the filter condition's field names can
        // be bound to real properties.
        MainEntityType dataType = EntityMetadataCache.getDataEntityType(entityNumber);
        FilterBuilder filterBuilder = new FilterBuilder(dataType, filterCondition, true);
        // buildFilter must run before getQFilter is read, as getFilterRule does right after this
        // returns.
        filterBuilder.buildFilter(false);
        return filterBuilder;
    }


    /**
     * 创建基础资料实体数据的数据行
     * @param entryGridModel    基础资料实体数据信息
     * @param rows              分录数据行
     * @param page              当前页
     * @param pageRow           当前页行数
     */
    public static void createBasicData(ModelEntryGrid entryGridModel, DynamicObjectCollection rows, int page, int pageRow,
                                       AbstractListPlugin manageListPlugin) {
        // Two paths: with an entity name, records come from that entity and are merged with any
        // custom overrides; without one, rows come only from epbs_basedata.
        String entityName = entryGridModel.getEntityName();
        String customSelectFields = entryGridModel.getCustomSelectFields();

        // 基础资料实体
        if (!StringUtils.isBlank(entityName)) {
            // An empty array means no filter, so the whole entity is paged.
            QFilter[] filters = {};
            if (!StringUtils.isBlank(entryGridModel.getFilterStr())) {
                // The stored string is the filter that getFilterRule serialized into the model;
                // toArray splits it back into its parts.
                QFilter filter = QFilter.fromSerializedString(entryGridModel.getFilterStr());
                filters = filter.toArray();
            }
            // 基础资料实体数据
            String selectFields = entryGridModel.getSelectFields();

            DynamicObjectCollection dynamicObjects;
            try {
                // ",id" is appended so every record carries its id, which links it to custom
                // overrides through their sourceid. Any query failure is rethrown as a
                // KDBizException whose message carries the original cause text.
                dynamicObjects = QueryByPageServiceHelper.queryByPage(entityName, selectFields + ",id", filters, entryGridModel.getOrderBys(), page, pageRow);
            } catch(Exception e) {
                throw new KDBizException(String.format(ResManager.loadKDString("查询失败，请正确设置字段后再试。失败原因：“%s”","ManageHelper_6","epm-epbs-business",
                        new Object[0]), e.getMessage()));
            }

            // 基础资料内容
            List<Long> collect = dynamicObjects.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            // 自定义字段
            Map<String, DynamicObject> customMap = Maps.newHashMapWithExpectedSize(collect.size());

            if (!StringUtils.isBlank(customSelectFields)) {
                // Reads the custom overrides for just this page: epbs_basedata rows whose sourceid
                // is one of the page's record ids and whose objectid matches the model; sourceid,
                // type and id are added because fillingData needs them.
                DynamicObjectCollection customBys = QueryServiceHelper.query("epbs_basedata", customSelectFields + ",sourceid,type,id",
                        new QFilter("sourceid", "in", collect).and(new QFilter("objectid", "=", entryGridModel.getObjectId())).toArray());
                customBys.forEach(c -> {
                    // Keyed by the sourceid as a string so fillingData can look it up with the
                    // record's getString("id"); a later row with the same sourceid replaces an
                    // earlier one.
                    DynamicObject object = customMap.put(c.getString("sourceid"), c);
                });
            }
            // Passes page and pageRow on so fillingData can compute absolute row numbers for seq
            // and for per-cell enable state.
            fillingData(dynamicObjects, rows, customMap, entryGridModel, manageListPlugin, page, pageRow);


        } else { //自定义

            // The custom-only path needs customSelectFields and the lock and primary-key lists
            // already set by createCustomSelectFields.
            createCustomData(entryGridModel, rows, page, pageRow, manageListPlugin);

        }

    }


    /**
     * 创建自定义基础资料数据行
     * @param entryGridModel 实体数据信息
     * @param rows           分录数据行
     * @param page           当前页
     * @param pageRow        当前页行数
     */
    private static void createCustomData(ModelEntryGrid entryGridModel, DynamicObjectCollection rows, int page, int pageRow,
                                         AbstractListPlugin manageListPlugin
    ) {
        // Comma-separated physical column names built by createCustomSelectFields; their order
        // decides which b-column each one lands in.
        String customSelectFields = entryGridModel.getCustomSelectFields();    // 自定义基础资料字段展示
        Long objectId = entryGridModel.getObjectId();

        IFormView view = null;
        // Without a plugin there is no view, so rows are filled but no cell enable state is set.
        if (manageListPlugin != null) view = manageListPlugin.getView();

        // Both lists hold grid keys such as "b2" and are filled by createCustomSelectFields, which
        // must run first.
        List lockList = entryGridModel.getLockList(); //是否等于行数据锁定的分录
        List isprimarykeyList = entryGridModel.getIsprimarykeyList(); //是否主键当前行

        // Visibility rule: within this object, type "2" records are shown to everyone, while type
        // "1" records are shown only to the user who created them.
        QFilter creatorFilter = new QFilter("type", "=", "1");
        creatorFilter.and(new QFilter("creator", "=", RequestContext.get().getCurrUserId()));

        QFilter typeFilter = new QFilter("type", "=", "2").or(creatorFilter);

        // The type rule is ANDed with the object id, so records of other objects never appear;
        // setTotal counts with the same rule so the page count matches.
        QFilter qFilter = new QFilter("objectid", "=", objectId).and(typeFilter);

        // Ordered by createtime then id so the order, and therefore each page's content, stays
        // stable between requests.
        DynamicObjectCollection dynamicObjects = QueryByPageServiceHelper.queryByPage("epbs_basedata",  customSelectFields + ",id,type", qFilter.toArray(), "createtime,id",page, pageRow);

        // The field at position n is shown in column "b" + n; getCustomSelectFieldModel uses the
        // same positions when mapping edits back.
        String[] split = customSelectFields.split(",");

        int i = 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Absolute row index across pages: page 2 with pageRow 20 and i = 3 gives 43, so seq
            // becomes 44.
            int startPage = page * pageRow + i;
            DynamicObject row = rows.addNew();
            String id = dynamicObject.getString("id");
            // For custom rows the row id is the epbs_basedata id itself; no sourceid is set
            // because there is no entity record behind the row.
            row.set("id", id);
            row.set("objectid", objectId);
            row.set("catalogid", entryGridModel.getCatalogId());
            row.set("seq", (startPage + 1));
            row.set("type", dynamicObject.getString("type"));
            // 填充自定义基础数据字段数据
            for (int n = 0; n < split.length; n++) {
                String name = split[n];
                String filedName = "b" + n;
                Object filedValue = dynamicObject.get(name);
                row.set(filedName, filedValue);
                if (view != null) {
                    // A primary-key cell stays editable only while empty, so a key that has a
                    // value cannot be changed in the grid; every other cell is editable unless its
                    // key is in the lock list.
                    if (isprimarykeyList.contains(filedName)) {
                        // setEnable takes the absolute row index, which is why startPage rather
                        // than i is used.
                        view.setEnable(ObjectUtils.isEmpty(filedValue), startPage, new String[]{filedName});
                    } else {
                        view.setEnable(!lockList.contains(filedName), startPage, new String[]{filedName});
                    }
                }
            }
            i++;
        }

    }


    /**
     * 填充数据
     * @param dynamicObjects     基础资料的内容
     * @param rows               分录的数据行
     * @param customMap          主键和自定义基础资料的内容data，以id为key
     * @param entryGridModel     实体数据信息对象
     */
    private static void fillingData(DynamicObjectCollection dynamicObjects,
                                    DynamicObjectCollection rows, Map<String,
                                    DynamicObject> customMap, ModelEntryGrid entryGridModel, AbstractListPlugin manageListPlugin, int page, int pageRows ) {

        String selectFields = entryGridModel.getSelectFields();
        String customSelectFields = entryGridModel.getCustomSelectFields();
        // An empty array when no custom fields are configured, so both b-column loops below do
        // nothing.
        String[] csplit = StringUtils.isNotBlank(customSelectFields) ? customSelectFields.split(",") : new String[]{};
        Map<String, HashMap<String, String>> conversionMap = entryGridModel.getConversionMap(); // 转换
        // The primary-key list is not read here, so for entity rows only the lock list decides
        // whether a b-cell is editable.
        List lockList = entryGridModel.getLockList(); //是否等于行数据锁定的分录

        // Entity fields map to columns "a" + n by position, the same order getSelectFields used
        // for the headers.
        String [] split = selectFields.split(",");
        int i = 0;

        for (DynamicObject dynamicObject : dynamicObjects) {
            String id = dynamicObject.getString("id");
            DynamicObject row = rows.addNew();
            // Same absolute index as in createCustomData: page 1 with 10 rows per page and i = 0
            // gives 10, seq 11.
            int startPage = page * pageRows + i;
            // sourceid holds the entity record id; the row's own id is only set below when a
            // custom override exists.
            row.set("sourceid",id);
            row.set("objectid",entryGridModel.getObjectId());
            row.set("catalogid",entryGridModel.getCatalogId() );
            row.set("seq",(startPage+1));
            // 填充基础数据字段数据
            setSelectFiledData(split, dynamicObject, conversionMap, row);
            // 设置自定义基础数据字段的可编辑状态
            for (int n = 0; n < csplit.length; n++) {
                // Each b-cell of the row is enabled unless its key is in the lock list; this runs
                // even when the row has no custom override.
                if (manageListPlugin != null) manageListPlugin.getView().setEnable(!lockList.contains("b" + n), startPage, new String[]{"b" + n});
            }
            if (!customMap.isEmpty()) {
                // When an override exists its type and id replace the row's and its values fill
                // the b-columns; without one the b-columns stay empty and the row has no id, so a
                // later edit creates a new record.
                DynamicObject cdynamicObject = customMap.get(id);
                if (cdynamicObject != null) {
                    row.set("type", cdynamicObject.getString("type"));  //数据类型 自定义-1 修改-2
                    String cid = cdynamicObject.getString("id");
                    row.set("id", cid);
                    // 填充自定义基础数据字段数据
                    for (int n = 0; n < csplit.length; n++) {
                        String name = csplit[n];
                        row.set("b" + n, cdynamicObject.get(name));
                    }
                }
            }
            i++;
        }

    }


    /**
     * 获取多选、单选字段转换的value
     * @param entryEntity
     * @param entityName
     * @return
     */
    public static Map<String, HashMap<String, String>> getConversionMapData(DynamicObjectCollection entryEntity, String entityName) {

        // Result maps a field number to its own map from stored value to display text; only fields
        // flagged "1" with a non-empty map are added.
        Map<String, HashMap<String, String>> conversionMap = new HashMap<>(); // 转换

        // One metadata object serves every field, so the entity is resolved once per call, not per
        // field.
        EntityMetadata metadata = new EntityMetadata(entityName);

        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject field = (DynamicObject) entryEntity.get(i);
            String sourcenumber = field.getString("sourcenumber"); //字段编码
            String conversion = field.getString("conversion"); //是否转换

            if ("1".equals(conversion)) { //是

                HashMap<String, String> map = createConversionMap(sourcenumber, metadata);
                // Null and empty maps are dropped so getRealValue only finds fields that really
                // have a translation.
                if (map != null && map.size() > 0) {
                    conversionMap.put(sourcenumber, map);
                }

            }

        }


        return conversionMap;
    }


    /**
     * 创建多选、单选字段转换data
     * @param sourcenumber
     * @param metadata
     * @return
     */
    public static HashMap<String, String> createConversionMap(String sourcenumber, EntityMetadata metadata) {
        // Null when there is no field number or metadata; getConversionMapData treats that as no
        // conversion.
        if (StringUtils.isBlank(sourcenumber) || metadata == null) {
            return null;
        }
        EntityMetadata.RefFieldProp fprop = metadata.getRefFieldProp(sourcenumber);

        // The type of the property the field number resolves to decides which value-to-text map is
        // built.
        IDataEntityProperty refProp = fprop.getRefProp();
        HashMap<String, String> map = new HashMap<>();
        if (refProp instanceof BillStatusProp) {
            // Each combo item's value maps to its name in the current locale.
            List<ValueMapItem> comboItems = ((BillStatusProp) refProp).getComboItems();


            if (CollectionUtils.isNotEmpty(comboItems)) {
                comboItems.forEach(c -> {
                    String value = c.getValue();
                    LocaleString name = c.getName();

                    // Two items with the same value keep the later name.
                    map.put(value, name.getLocaleValue());
                });

            }

        } else if (refProp instanceof ComboProp) {
            List<ValueMapItem> comboItems = ((ComboProp) refProp).getComboItems();

            if (CollectionUtils.isNotEmpty(comboItems)) {
                comboItems.forEach(c -> {
                    String value = c.getValue();
                    LocaleString name = c.getName();

                    map.put(value, name.getLocaleValue());
                });

            }

        } else if (refProp instanceof BooleanProp) {
            // Boolean fields map "true" and "false", the string form of a boolean value, to the
            // localized yes and no texts.
            map.put("true",ResManager.loadKDString("是","ManageHelper_1","epm-epbs-business",
                    new Object[0]));
            map.put("false",ResManager.loadKDString("否","ManageHelper_2","epm-epbs-business",
                    new Object[0]));
        }

        // Empty for any other property type; getConversionMapData then leaves the field out.
        return map;
    }


    /**
     * 预览分录
     * @param entryGridModel
     * @param startRowIndex
     * @param pageRows
     * @param rows
     */
    public static void createPreEntryGrid(ModelEntryGrid entryGridModel, int startRowIndex, int pageRows, DynamicObjectCollection rows) {

        String entityName = entryGridModel.getEntityName(); // 基础资料名称

        String selectFields = entryGridModel.getSelectFields();

        Map<String, HashMap<String, String>> conversionMap = entryGridModel.getConversionMap();  //转换
        // startRowIndex is a page index, not a row index: page 1 with 10 rows per page gives
        // startRow 10, so the first row's seq is 11.
        int startRow = startRowIndex * pageRows;

        QFilter[] filters = {};
        if (!StringUtils.isBlank(entryGridModel.getFilterStr())) {
            QFilter filter = QFilter.fromSerializedString(entryGridModel.getFilterStr());
            // A stored string that cannot be read back yields null, and the query then runs with
            // no filter.
            if (filter != null) {
                filters = filter.toArray();
            }
        }

        DynamicObjectCollection dynamicObjects;
        try {
            // Unlike createBasicData, no id column is added, since preview rows only get seq and
            // a-column values.
            dynamicObjects = QueryByPageServiceHelper.queryByPage(entityName, selectFields, filters, entryGridModel.getOrderBys(),  startRowIndex, pageRows);
        } catch(Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("查询失败，请正确设置字段后再试。失败原因：“%s”","ManageHelper_6","epm-epbs-business",
                    new Object[0]), e.getMessage()));
        }

        // Column "a" + n takes the field at position n of the select string.
        String[] split = selectFields.split(",");
        int i = 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject row = rows.addNew();
            row.set("seq", (startRow + i + 1));
            setSelectFiledData(split, dynamicObject, conversionMap, row);
            i++;
        }

    }


    /**
     * 填充字段数据
     * @param split
     * @param dynamicObject
     * @param conversionMap
     * @param row
     */
    public static void setSelectFiledData(String [] split, DynamicObject dynamicObject, Map<String, HashMap<String, String>> conversionMap, DynamicObject row) {
        // Values are read as strings so they can be looked up as keys of the conversion maps.
        for (int n = 0; n < split.length; n++) {
            String name = split[n];
            String value = dynamicObject.getString(name);
            // Stores the display text from getRealValue, not the raw value, in the row.
            row.set("a" + n,  getRealValue(value, conversionMap,  name));
        }
    }

    /**
     * 获取转换后的值
     * @param value
     * @param name
     * @param conversionMap
     * @return
     */
    public static String getRealValue(String value, Map<String, HashMap<String, String>> conversionMap, String name) {
        // The value comes back unchanged when there are no maps, the value is blank, the field has
        // no map, or the map has no non-blank text for it. Example: with {"status": {"A":
        // "Saved"}}, "A" becomes "Saved" and "Z" stays "Z".
        if (conversionMap.size() > 0) {
            if (!StringUtils.isBlank(value)){
                HashMap<String, String> nameMap = conversionMap.get(name);
                if (nameMap != null && nameMap.size() > 0) {
                    String data = nameMap.get(value);
                    if (!StringUtils.isBlank(data)) {
                        value = data;
                    }
                }
            }
        }

        return value;
    }


    /**
     * 判断字符串是否是整型
     * @param strNum
     * @return
     */
    public static boolean isNumeric(String strNum) {
        // Only values in int range count: "42" and "-7" give true, while "12.5", "2147483648" and
        // null give false, since parseInt throws NumberFormatException for all of them.
        try {
            Integer.parseInt(strNum);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }


    /**
     * 获取字段ids
     * @param ids
     * @return
     */
    public static List<Long> getCentryentityFiledIds(List<Object> ids) {
        // One result row per field-definition line of the matched objects, so the list holds the
        // ids of every configured custom field.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epbs_basedataobject", "centryentity.id",
                new QFilter("id", "in", ids).toArray());

        // The 13 is only a starting capacity; the list grows with the number of result rows.
        List<Long> idList = Lists.newArrayListWithExpectedSize(13);

        for (DynamicObject dynamicObject : dynamicObjects) {
            idList.add(dynamicObject.getLong("centryentity.id"));
        }

        return idList;
    }


    /**
     * 设置总行数
     * @param entryGridModel
     * @return
     */
    public static int setTotal(ModelEntryGrid entryGridModel) {
        // Stays 0 when the count query returns no row.
        int rowCount = 0;
        String entityName = entryGridModel.getEntityName(); // 基础资料名称

        // 非自定义的基础资料
        if (!StringUtils.isBlank(entityName)) {
            // Uses the same stored filter as createBasicData so the total matches the paged data.
            QFilter[] filters = {};
            if (!StringUtils.isBlank(entryGridModel.getFilterStr())) {
                QFilter qFilter = QFilter.fromSerializedString(entryGridModel.getFilterStr());
                if (qFilter != null) {
                    filters = qFilter.toArray();
                }
            }
            // A single count(1) query; the entity rows themselves are not loaded.
            DynamicObject totalObject = QueryServiceHelper.queryOne(entityName, "count(1) as totalNumber", filters);
            if (!Objects.isNull(totalObject)) {
                rowCount = totalObject.getInt("totalNumber");
            }
        } else { // 自定义的基础数据

            // The object id limits the count to this object's custom records.
            Long objectId = entryGridModel.getObjectId();
            // Custom data is counted per object with the same type and creator rule as the list,
            // plus the stored filter when it can be read back.
            QFilter creatorFilter = new QFilter("type", "=", "1");
            creatorFilter.and(new QFilter("creator", "=", RequestContext.get().getCurrUserId()));
            // Same type-and-creator rule as createCustomData, so the total matches what the list
            // can show.
            QFilter objectFilter = new QFilter("objectid", "=", objectId).and(new QFilter("type", "=", "2").or(creatorFilter));
            if (!StringUtils.isBlank(entryGridModel.getFilterStr())) {
                QFilter qFilter = QFilter.fromSerializedString(entryGridModel.getFilterStr());
                if (qFilter != null) {
                    objectFilter.and(qFilter);
                }
            }

            QFilter[] filters = objectFilter.toArray();

            // Counts in epbs_basedata, the table that holds custom records.
            DynamicObject totalObject = QueryServiceHelper.queryOne("epbs_basedata", "count(1) as totalNumber", filters);

            if (!Objects.isNull(totalObject)) {
                rowCount = totalObject.getInt("totalNumber");
            }

        }


        return rowCount;
    }


    /**
     * 创建自定义字段展示
     * @param objectId 基础资料id
     * @param dy 基础资料实体数据
     * @param grid 表格
     * @param entryGridModel 实体数据信息
     */
    public static void createCustomSelectFields(String objectId, DynamicObject dy, EntryGrid grid, ModelEntryGrid entryGridModel) {



        // objectId must be numeric; anything else throws NumberFormatException from parseLong.
        List<Object> ids = new ArrayList<>(2);
        ids.add(Long.parseLong(objectId));
        List<Long> idList = getCentryentityFiledIds(ids);

        // Looks up which physical epbs_basedata column each field definition is stored in.
        QFilter[] qFilters = new QFBuilder("fieldid", "in", idList).toArray();
        DynamicObjectCollection fieldnamesObject = QueryServiceHelper.query("epbs_basedatarelation", "id,fieldid,fieldname", qFilters);
        Map<String, String> map = Maps.newHashMapWithExpectedSize(fieldnamesObject.size());

        fieldnamesObject.forEach(c -> {
            // Keyed by the field-definition id as a string, matching the id.toString() lookup
            // below.
            map.put(c.getString("fieldid"), c.getString("fieldname"));
        });

        // The object's field-definition lines; their order sets the b-column positions.
        DynamicObjectCollection entryEntity = (DynamicObjectCollection) dy.get("centryentity");

        StringBuilder selectFields = new StringBuilder();



        // Only editors whose key starts with "b"; the i-th of them is paired with column "b" + i,
        // so their grid order must follow the column numbers.
        List<FieldEdit> fieldEdits = grid == null ? null : grid.getFieldEdits().stream().filter(c -> c.getKey().startsWith("b")).collect(Collectors.toList());
        List mustinputList = new ArrayList();//是否必录当前行
        List lockList = new ArrayList(); //是否等于行数据锁定的分录
        List isprimarykeyList = new ArrayList(); //是否主键当前行

        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject field = (DynamicObject) entryEntity.get(i);
            boolean isNumber = field.getBoolean("cisnumber"); //编码
            boolean isName = field.getBoolean("cisname"); //名称
            String fieldName = "";
            Long id = field.getLong("id"); //字段id
            String cnumber = field.getString("cnumber"); //字段编码
            String cname = field.getString("cname"); //字段名称
            boolean mustinput = field.getBoolean("mustinput"); //是否必录
            boolean islocked = field.getBoolean("islocked"); //是否锁定
            boolean isprimarykey = field.getBoolean("isprimarykey"); //是否主键

            // When no relation rows exist at all, positional names field0, field1, … are used, the
            // same fallback getCustomSelectFieldModel uses, so both produce matching names.
            if (map.size() > 0) {
                fieldName = map.get(id.toString());
            } else {
                fieldName = "field" + i;
            }
            // Comma-joined without a trailing comma: three fields give "f1,f2,f3".
            selectFields.append(fieldName);
            if (i < (entryEntity.size() - 1)) {
                selectFields.append(",");
            }

            // Header text in the form name(code).
            String nameData = cname + "(" + cnumber + ")";

            // Editor settings are only applied while there are enough b-editors; surplus fields
            // still get a name and a header.
            if (fieldEdits != null && fieldEdits.size() > i) {

                FieldEdit fieldEdit = fieldEdits.get(i);

                fieldEdit.setVisible("b" + i, true);

                // A primary key is always required and never put in the lock list;
                // createCustomData instead keeps it editable only while its cell is empty.
                if (isprimarykey) {
                    nameData = nameData + ResManager.loadKDString("-主键","ManageHelper_3","epm-epbs-business",
                            new Object[0]);
                    isprimarykeyList.add("b" + i);
                    mustinputList.add("b" + i);
                    fieldEdit.setMustInput(true);
                } else {
                    // Lock and required flags are only read for non-key fields.
                    if (islocked) lockList.add("b" + i);
                    if (mustinput) mustinputList.add("b" + i);
                    fieldEdit.setMustInput(mustinput);
                }
            }

            LocaleString localeString = new LocaleString(nameData);
            // showFields collects header texts in column order for this model.
            entryGridModel.getShowFields().add(localeString.getLocaleValue());
            if (grid != null) grid.setColumnProperty("b" + i, "header", localeString);

            // If several fields are flagged, the last one wins, because each match overwrites the
            // model value.
            if (isNumber) {
                entryGridModel.setIsNumberField(fieldName);
                entryGridModel.setNumberFieldType(BaseDataTypeEnum.CUSTOM);
            }
            if (isName) {
                entryGridModel.setIsNameField(fieldName);
                entryGridModel.setNameFieldType(BaseDataTypeEnum.CUSTOM);
            }

        }
        // These three lists replace whatever the model held, and createCustomData and fillingData
        // read them when filling rows.
        entryGridModel.setLockList(lockList);
        entryGridModel.setMustinputList(mustinputList);
        entryGridModel.setIsprimarykeyList(isprimarykeyList);

        // 设置下标来藏列数据 ，从基础资料字段数组的数组开始循环遍历；避免数据没有那么多，发生脏数据
        if (fieldEdits != null) {
            // Hides the editors past the configured fields: with 4 fields and 10 b-editors, b4 to
            // b9 are hidden so stale columns show nothing.
            for (int i = entryEntity.size(); i < fieldEdits.size(); i++) {
                FieldEdit fieldEdit = fieldEdits.get(i);
                fieldEdit.setVisible("b" + i, false);
            }
        }


        // The joined column names are what createBasicData and createCustomData query from
        // epbs_basedata.
        entryGridModel.setCustomSelectFields(selectFields.toString());

    }


    /**
     * 后台任务、回调
     * @param plugin
     * @param view
     * @param jsonString
     * @param className
     * @param name
     * @param closeCallBackName
     */
    public static void handleDysData(IFormPlugin plugin, IFormView view, String jsonString, String className, String name, String closeCallBackName) {
        // A realtime job in the epbs app, given a fresh random id on each call so concurrent
        // dispatches do not clash.
        final JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("epbs");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(name);
        jobInfo.setId(UUID.randomUUID().toString());


        // The named task class runs the job and receives jsonString under the "input" parameter.
        jobInfo.setTaskClassname(className);

        Map<String, Object> params = new HashMap<>();
        params.put("input", jsonString);

        jobInfo.setParams(params);
        // The job runs with the current user's language and user id.
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());

        // When the job form closes, the plugin gets a close callback under closeCallBackName;
        // taskCallBack decodes that callback's return data.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, closeCallBackName);
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);

        clientJobInfo.setCloseCallBack(closeCallBack);

        // The user may send the job to the background or stop it.
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setCanStop(true);
        clientJobInfo.setTimeout(14400);
        clientJobInfo.setParentPageId(view.getPageId());
        // Progress clicks are handled by the class named in LISTTASKCLICKNAME.
        clientJobInfo.setClickClassName(LISTTASKCLICKNAME);

        // Opens the job form from this view, whose page id was set as the parent above.
        JobForm.dispatch(clientJobInfo, view);

    }

    /**
     * 后台任务回调
     * @param returnData
     * @return
     */
    public static DivisionBaseDataTaskResult taskCallBack(Object returnData) {
        // Returns null for null data, a missing or empty "taskinfo", unreadable task info, an
        // unfinished task or empty task data, so callers need only one null check.
        Map<String, Object> result = (Map) returnData;

        if (result == null) {
            return null;
        }
        if (!result.containsKey("taskinfo")) {
            return null;
        }
        String taskInfoStr = (String) result.get("taskinfo");
        if (kd.bos.util.StringUtils.isEmpty(taskInfoStr)) {
            return null;
        }
        // taskinfo holds a TaskInfo serialized as JSON.
        TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        if (taskInfo == null) {
            return null;
        }
        if (!taskInfo.isTaskEnd()) {
            return null;
        }
        if (kd.bos.util.StringUtils.isEmpty(taskInfo.getData())) {
            return null;
        }

        // The task data is a JSON object whose "result" member holds a DivisionBaseDataTaskResult
        // as JSON.
        JSONObject dataObj = (JSONObject) JSONObject.parse(taskInfo.getData());
        DivisionBaseDataTaskResult taskResult = JSON.parseObject(dataObj.getString("result"), DivisionBaseDataTaskResult.class);


        return taskResult;
    }


    /**
     * 把自定义字段和字段数据对应
     * @param objectId
     * @param name
     * @return ModelCustomSelectField
     */
    public static ModelCustomSelectField getCustomSelectFieldModel(String objectId, String name) {
        // Builds two parallel lists: showField[i] is the grid key "b" + i and actualField[i] is
        // the epbs_basedata column behind it, paired by the same position rule as
        // createCustomSelectFields.
        ModelCustomSelectField customSelectFieldModel = new ModelCustomSelectField();
        List<String> showField = new ArrayList(10);

        List<String> actualField = new ArrayList(10);

        String seletFileds = "id,name,type,centryentity.id";

        // Only id, name, type and the field-line ids are loaded, enough to check the object exists
        // and count its fields.
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("epbs_basedataobject",  seletFileds,
                new QFilter("id", "=", Long.parseLong(objectId)).toArray());
        // A missing object throws a KDBizException naming the caller's name argument.
        if (dy == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”基础资料实体不存在，请刷新列表数据后再操作。","ManageHelper_4","epm-epbs-business",
                    new Object[0]), name));
        }


        List<Object> ids = new ArrayList<>(2);
        ids.add(Long.parseLong(objectId));
        List<Long> idList = getCentryentityFiledIds(ids);

        QFilter[] qFilters = new QFBuilder("fieldid", "in", idList).toArray();
        DynamicObjectCollection fieldnamesObject = QueryServiceHelper.query("epbs_basedatarelation", "id,fieldid,fieldname", qFilters);
        Map<String, String> map = Maps.newHashMapWithExpectedSize(fieldnamesObject.size());
        fieldnamesObject.forEach(c -> {
            map.put(c.getString("fieldid"), c.getString("fieldname"));
        });

        DynamicObjectCollection entryEntity = (DynamicObjectCollection) dy.get("centryentity");
        for (int i = 0; i < entryEntity.size(); i++) {

            DynamicObject field = (DynamicObject) entryEntity.get(i);
            long id = field.getLong("id"); //字段id
            showField.add("b" + i);
            // Same fallback as createCustomSelectFields: with no relation rows at all, positional
            // names field0, field1, … are used.
            if (!map.isEmpty()){
                actualField.add(map.get(Long.toString(id)));
            }else {
                actualField.add("field"+i);
            }
        }
        customSelectFieldModel.setShowField(showField);
        customSelectFieldModel.setActualField(actualField);

        return customSelectFieldModel;
    }


    /**
     * 存储分录数据变化的数据
     * @param list
     * @param id 行id
     * @param newValue 改变后的数据
     * @param sourceid  原始数据id
     * @param catalogid  目录id
     * @param propertyName 修改字段名称
     * @param rowIndex 修改数据行
     */
    public static void setCacheEntryentityChangeData(List<ModelEntryGridChange> list, long id, String newValue, long sourceid, long catalogid, String propertyName, int rowIndex){

        // Entries are keyed by row id, and a new change is added to the first entry with the same
        // id.
        List<ModelEntryGridChange> collect = list.stream().filter(c -> c.getId() == id).collect(Collectors.toList());
        if (collect.size() > 0) {
            ModelEntryGridChange model = collect.get(0);
            List<String> changeDataList = model.getChangeData();
            // Values and field keys are appended in step, so index s of one matches index s of the
            // other. Editing b0 to "x" and then "y" gives filed [b0, b0] and changeData [x, y];
            // getBaseDataCache applies them in order, so "y" is kept.
            changeDataList.add(newValue);
            model.setChangeData(changeDataList);
            List<String> filedList = model.getFiled();
            filedList.add(propertyName);
            model.setFiled(filedList);
        } else {
            // The first change of a row fixes its sourceid, catalogid and rowIndex; later changes
            // to the same row do not update them.
            ModelEntryGridChange model = new ModelEntryGridChange();
            model.setId(id);
            model.setSourceid(sourceid);
            model.setCatalogid(catalogid);
            List<String> changeDataList = new ArrayList<>();
            changeDataList.add(newValue);
            model.setChangeData(changeDataList);
            List<String> filedList = new ArrayList<>();
            filedList.add(propertyName);
            model.setFiled(filedList);
            model.setRowIndex(rowIndex);
            // The caller's list is changed in place, so it holds the collected edits between
            // calls.
            list.add(model);
        }
    }

    /**
     * 创建基础资料字段展示
     * @param grid 表格
     * @param entryEntity 基础资料实体数据
     * @param entryGridModel 实体数据信息
     * @return
     */
    public static String getSelectFields(EntryGrid grid, DynamicObjectCollection entryEntity, ModelEntryGrid entryGridModel) {

        StringBuilder selectFields = new StringBuilder();



        // Only editors whose key starts with "a"; the i-th is paired with column "a" + i.
        List<FieldEdit> fieldEdits = grid == null ? null : grid.getFieldEdits().stream().filter(c -> c.getKey().startsWith("a")).collect(Collectors.toList());

        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject field = (DynamicObject) entryEntity.get(i);
            String sourcenumber = field.getString("sourcenumber"); //字段编码
            String zname = field.getString("zname"); //字段名称
            String znumber = field.getString("znumber"); //字段编码
            boolean isNumber = field.getBoolean("isnumber"); //是否编码
            boolean isName = field.getBoolean("isname"); //是否是名称
            // If several fields are flagged, the last flagged one wins.
            if (isNumber) {
                entryGridModel.setIsNumberField(sourcenumber);
                entryGridModel.setNumberFieldType(BaseDataTypeEnum.DATABASE);
            }

            if (isName){
                entryGridModel.setIsNameField(sourcenumber);
                entryGridModel.setNameFieldType(BaseDataTypeEnum.DATABASE);
            }


            // Comma-joined without a trailing comma; the order of this string decides which
            // a-column each field fills.
            selectFields.append(sourcenumber);
            if (i < (entryEntity.size() - 1)) {
                selectFields.append(",");
            }

            // Header text in the form name(code), also appended to the model's showFields.
            LocaleString localeString = new LocaleString(zname + "(" + znumber + ")");
            entryGridModel.getShowFields().add(localeString.getLocaleValue());
            if (grid != null) {
                grid.setColumnProperty("a" + i, "header", localeString);
            }
            // Only shown while there are enough a-editors; extra fields still get a header.
            if (fieldEdits != null && fieldEdits.size() > i) {
                FieldEdit fieldEdit = fieldEdits.get(i);
                fieldEdit.setVisible("a" + i, true);
            }
        }

        if (fieldEdits != null) {
            // 设置下标来藏列数据 ，从基础资料字段数组的数组开始循环遍历；避免数据没有那么多，发生脏数据
            for (int i = entryEntity.size(); i < fieldEdits.size(); i++) {
                FieldEdit fieldEdit = fieldEdits.get(i);
                fieldEdit.setVisible("a" + i, false);
            }
        }

        // The caller gets the query field list; this method does not store it in the model.
        return selectFields.toString();

    }

    /**
     * 显示表单
     * @param view
     * @param formId
     * @param params
     * @param closeCallBack
     * @param id             行id
     * @param modal
     */
    public static void showForm(IFormView view, String formId, Map<String, Object> params, CloseCallBack closeCallBack, long id, ShowType modal, String caption) {

        BaseShowParameter param = new BaseShowParameter();

        // A null show type opens the form as a modal dialog.
        if (modal == null) {
            param.getOpenStyle().setShowType(ShowType.Modal);
        } else {
            param.getOpenStyle().setShowType(modal);
            // A main new tab page also needs the right-side open style, set from the current
            // view's app id.
            if (modal == ShowType.MainNewTabPage) {
                OpenStyleUtil.setRightOpenStyle4MainNewTabPage(param, view, view.getFormShowParameter().getAppId());
            }
        }

        param.setFormId(formId);

        // A non-zero id opens that record in edit status; 0 opens the form without a primary key
        // in its default status.
        if (id != 0) {
            param.setPkId(id);
            param.setStatus(OperationStatus.EDIT);
        }


        // params must not be null, since its size is read; when not empty, all entries are passed
        // as custom parameters.
        if (params.size() > 0) {
            param.setCustomParams(params);

            // A true isCopy flag adds iscopy and switches to ADDNEW, overriding the EDIT status
            // set from the id.
            boolean isCopy = params.get("isCopy") == null ? false : (boolean) params.get("isCopy");
            if (isCopy) {
                param.setCustomParam("iscopy",true);
                param.setStatus(OperationStatus.ADDNEW);
            }
        }

        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        if (StringUtils.isNotBlank(caption)) {
            param.setCaption(caption);
        }

        // Show type, form id, status, callback and caption must all be set before this call.
        view.showForm(param);
    }


    /**
     * 过滤规则
     * @param entryGridModel
     * @param filterrule
     * @param searchFilterStr
     * @param entityName
     * @param number
     * @return
     */
    public static QFilter[] getFilterRule(ModelEntryGrid entryGridModel, String filterrule, String searchFilterStr, String entityName, String number) {
        QFilter[] qFilters = {};
        QFilter qFilter = null;

        // 基础资料实体
        if (StringUtils.isNotBlank(filterrule)) {
            //返回过滤条件
            FlexBDValueCondition fc = (FlexBDValueCondition) SerializationUtils.fromJsonString(filterrule,
                    FlexBDValueCondition.class);
            // filterrule is a JSON FlexBDValueCondition; its condition is bound to entityName's
            // metadata and turned into a QFilter.
            FilterBuilder filterBuilder = ManageHelper.getFilterBuilder(entityName, fc.getFilterCondition());
            qFilter = filterBuilder.getQFilter();
        }
        // The search filter is ANDed with the rule filter, or used alone when there is no rule.
        if (StringUtils.isNotBlank(searchFilterStr)) {
            QFilter searchqFilter = QFilter.fromSerializedString(searchFilterStr);
            if (qFilter == null) {
                qFilter = searchqFilter;
            } else if (searchqFilter != null) {
                qFilter.and(searchqFilter);
            }
        }

        // With strategy "2" and a non-zero org field, the platform base-data filter for the
        // model's entity and org field is added.
        if ("2".equals(entryGridModel.getStrategy())) {
            long orgfield = entryGridModel.getOrgfield(); //组织字段
            if (!StringUtils.isBlank(entityName) && orgfield != 0) {
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(entryGridModel.getEntityName(), entryGridModel.getOrgfield());
                if (qFilter != null) {
                    qFilter.and(baseDataFilter);
                } else {
                    qFilter = baseDataFilter;
                }
            }
        }
        // The combined filter is split into parts for the return value.
        if (qFilter != null) {
            qFilters = qFilter.toArray();
        }

        // 设置全部的过滤条件
        if (qFilters.length > 0) {
            // Rejoins every part into one filter and stores it serialized in the model, where
            // createBasicData, createPreEntryGrid and setTotal read it; with no parts the model's
            // filter string is left as it was.
            QFilter filter = null;
            for (int i = 0; i < qFilters.length; i++) {
                QFilter item = qFilters[i];
                if (filter == null) {
                    filter = item;
                } else {
                    filter.and(item);
                }
            }
            entryGridModel.setFilterStr(filter == null ? "" : filter.toSerializedString());
        }
        return qFilters;
    }


    /**
     * 创建保存数据
     * @param changeStr
     * @param rows
     * @param showField
     * @param actualField
     * @param dataSets
     */
    public static void createSaveBasicData(String changeStr, List<DynamicObject> rows, List showField, List actualField, List<DynamicObject> dataSets) {
        // rows must not be empty: the catalog and object id are taken from the first row and
        // applied to every new record.
        List<ModelEntryGridChange> list = new ArrayList<>();
        long catalogid = rows.get(0).getLong("catalogid");
        long objectid = rows.get(0).getLong("objectid");
        if (StringUtils.isNotEmpty(changeStr)) {


            // changeStr is the JSON list collected by setCacheEntryentityChangeData; Jackson
            // converts each element back into a ModelEntryGridChange.
            ObjectMapper objectMapper = new ObjectMapper();

            List strList = SerializationUtils.fromJsonString(changeStr, List.class);
            list = (List<ModelEntryGridChange>) strList.stream().map(c -> objectMapper.convertValue(c, ModelEntryGridChange.class)).collect(Collectors.toList());

            // Only changes for this catalog are used; if none are left, nothing is added to
            // dataSets.
            List<ModelEntryGridChange> modelList = list.stream().filter(c -> c.getCatalogid() == catalogid).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(modelList)) return;

            // A set, so a row id listed more than once is loaded and built only once.
            Set<Long> idSet = modelList.stream().map(c -> c.getId()).collect(Collectors.toSet());
            // Loads the epbs_basedata records that already exist for the changed ids.
            DynamicObject[] load = BusinessDataServiceHelper.load(idSet.toArray(), EntityMetadataCache.getDataEntityType("epbs_basedata"));
            for (int i = 0; i < load.length; i++) {

                DynamicObject dataSet = load[i];
                // Saving marks the record type "2", the type createCustomData shows to every user,
                // and stamps the current user and time as modifier.
                dataSet.set("type", "2");
                dataSet.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
                dataSet.set("modifytime", TimeServiceHelper.now());
                long id = load[i].getLong("id");
                // Removing found ids leaves only ids with no stored record, which are created
                // below.
                idSet.remove(id);
                // Copies the recorded changes onto the loaded record.
                getBaseDataCache(modelList, id, showField, actualField, dataSet);
                dataSets.add(dataSet);

            }
            if (idSet.size() > 0) {
                idSet.forEach(c -> {

                    // A new record reuses the row id already in the grid and gets the first row's
                    // catalog and object, with the current user as creator and modifier.
                    DynamicObject baseData = BusinessDataServiceHelper.newDynamicObject("epbs_basedata");
                    baseData.set("id", c);
                    baseData.set("type", "2");
                    baseData.set("catalogid", catalogid);
                    baseData.set("objectid", objectid);
                    baseData.set("creator", Long.parseLong(RequestContext.get().getUserId()));
                    baseData.set("createtime", TimeServiceHelper.now());
                    baseData.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
                    baseData.set("modifytime", TimeServiceHelper.now());

                    getBaseDataCache(modelList, c, showField, actualField, baseData);
                    // Objects are only added to dataSets; no save is called here.
                    dataSets.add(baseData);

                });
            }


        }
    }


    /**
     * 获取基础资料的缓存，并把缓存值设置到分录数据
     * @param modelList
     * @param id
     * @param showField
     * @param actualField
     * @param dataSet
     */
    public static void getBaseDataCache(List<ModelEntryGridChange> modelList, long id, List showField, List actualField, DynamicObject dataSet) {
        // Uses the first change entry for the id, where setCacheEntryentityChangeData puts every
        // change of that row.
        List<ModelEntryGridChange> filterList = modelList.stream().filter(c -> c.getId() == id).collect(Collectors.toList());
        if (!filterList.isEmpty()) {
            ModelEntryGridChange entryGridChangeModel = filterList.get(0);

            long sourceid = entryGridChangeModel.getSourceid();
            // A sourceid of 0 means the row has no entity record behind it, so none is set.
            if (sourceid != 0) {
                dataSet.set("sourceid", sourceid);
            }

            List<String> filed = entryGridChangeModel.getFiled();
            List<String> changeData = entryGridChangeModel.getChangeData();

            //把数据转换为basedata
            for (int s = 0; s < filed.size(); s++) {
                String filedData = filed.get(s);
                int index = showField.indexOf(filedData);
                // Changes are applied in recorded order, so a later value for the same field
                // overwrites an earlier one.
                dataSet.set(actualField.get(index).toString(), changeData.get(s));
            }
        }
    }


    /**
     * 过滤分录数据
     * @return qfilter
     */
    public static QFBuilder getStrategyFilter(){

        long orgId = RequestContext.get().getOrgId();//用户所属默认组织：orgId
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(orgId);
        OrgUnitServiceHelper.getAllSubordinateOrgs(1L, orgIds, true);

        QFBuilder dataSetQb = new QFBuilder();
        // The returned builder only excludes rows whose mtype is "2"; both getQFilter overloads
        // AND it onto their catalog filter.
        dataSetQb.add(new QFilter("mtype", "!=", "2"));

        return dataSetQb;
    }

    /**
     * 过滤分录数据
     * @param nodeId
     * @return qfilter
     */
    public static QFilter getQFilter(String nodeId){
        QFilter qFilter;
        QFBuilder strategyFilter = ManageHelper.getStrategyFilter();

        // 节点为null,清空列表数据
        if (nodeId == null) {

            // catalog = -1 is used wherever the list should come back empty, here when no node is
            // selected.
            return new QFilter(CATALOG, "=", -1).and(strategyFilter.toFilter());
        }

        // Filters by the ids returned for the node's children; an empty result falls back to the
        // -1 filter.
        List<Long> childNodeIds = ManageTreeHelper.getNodeAllChildId(nodeId);
        if (!childNodeIds.isEmpty()) {
            qFilter = new QFilter(CATALOG, "in", childNodeIds);
        } else { // 没有子节点的则查无数据
            qFilter = new QFilter(CATALOG, "=", -1);
        }
        // Every path ANDs the strategy filter onto the catalog filter.
        return qFilter.and(strategyFilter.toFilter());


    }


    /**
     * 过滤分录数据
     * @param nodeId
     * @return qfilter
     */
    public static QFilter getQFilter(String nodeId,boolean cbchildren,boolean cbshowdisable){
        QFilter qFilter;

        QFBuilder strategyFilter = ManageHelper.getStrategyFilter();

        if (nodeId == null) { // 节点为null,清空列表数据
            // Same empty-list rule as the single-argument overload when no node is selected.
            return new QFilter(CATALOG, "=", -1).and(strategyFilter.toFilter());
        }

        if (cbchildren) { // 勾选包含子节点则查询所有子节点下的数据,否则仅查询选择节点自己的数据
            List<Long> childNodeIds = ManageTreeHelper.getNodeAllChildId(nodeId);
            if (!childNodeIds.isEmpty()) {
                qFilter = new QFilter(CATALOG, "in", childNodeIds);
            } else { // 没有子节点的则查无数据
                qFilter = new QFilter(CATALOG, "=", -1);
            }
        } else {
            // Only the selected node's own rows; nodeId must be numeric or parseLong throws.
            qFilter = new QFilter(CATALOG, "=", Long.parseLong(nodeId));
        }

        if (!cbshowdisable) { // 未勾选显示禁用,则只查询启用的分录数据
            // Without the show-disabled option only rows with enable "1" are listed.
            qFilter.and("enable", "=", "1");
        }
        // The strategy filter is ANDed last, after the catalog and enable conditions.
        return qFilter.and(strategyFilter.toFilter());

    }


    /**
     *  基础资料内容是否存在
     * @param entityNumber 基础资料实体
     * @param view applyPlugin
     * @return bool
     */
    public static boolean isNotExistsTable(String entityNumber, IFormView view) {
        // True means missing: the name reads the other way round from a plain exists check.
        boolean isNotExists = false;
        try {
            // The exists result is ignored; the call only probes whether the entity can be queried
            // at all.
            QueryServiceHelper.exists(entityNumber, null);
        } catch (Throwable ex) {
            // Any Throwable from the probe counts as missing content: the user is shown a tip
            // naming the entity and true is returned.
            view.showTipNotification(String.format(ResManager.loadKDString("基础资料“%s”内容缺失，请检查。", "ManageHelper_5",
                    "epm-epbs-business",new Object[0]), entityNumber));
            isNotExists = true;
        }
        return isNotExists;
    }

}
