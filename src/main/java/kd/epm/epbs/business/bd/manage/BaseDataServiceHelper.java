/*
 * Reads base data object definitions from epbs_basedataobject and turns them into query filters
 * and descriptions. getBaseDataQFlter builds the filter that selects a base data object's rows
 * according to its type. getBaseDataInfo maps a definition record to a BaseDataInfoBean with its
 * entity and role fields, and getBaseDataFieldInfo lists the object's fields with display numbers
 * and names. Custom types resolve their fields through epbs_basedatarelation, while other types
 * read source field names straight from the definition's entry rows.
 */
package kd.epm.epbs.business.bd.manage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.BaseDataTypeEnum;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;

public class BaseDataServiceHelper {


    /**
     * An objectId of 0 gives only an id = 0 filter. Database and assistant data types get the
     * object's stored filter rule when it is not empty, and the custom type is limited to rows
     * whose objectid matches. Any other type gets an empty builder.
     */
    public static QFBuilder getBaseDataQFlter(long objectId, String baseDataType, String entityName){
        QFBuilder qfBuilder = new QFBuilder();
        if(objectId == 0){
            qfBuilder.add(new QFilter("id", "=", 0L));
            return qfBuilder;
        }
        if(BaseDataTypeEnum.DATABASE.getCode().equals(baseDataType)
                || BaseDataTypeEnum.ASSISTANTDATA.getCode().equals(baseDataType)) {

            // The parsed filter is cached in the thread cache under a key made from objectId
            // alone, so within one thread entityName only takes effect on the first call for an
            // object.
            QFilter qFilter = (QFilter) ThreadCache.get("getFilterrule" + objectId, () -> {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("epbs_basedataobject", "id,filterrule", new QFilter("id", "=", objectId).toArray());
                String filterrule = dynamicObject.getString("filterrule");
                if (!filterrule.isEmpty()) {
                    // The stored rule is JSON for a FlexBDValueCondition, whose condition is built
                    // into a QFilter against the metadata of entityName.
                    FlexBDValueCondition fc = SerializationUtils.fromJsonString(dynamicObject.getString("filterrule"), FlexBDValueCondition.class);
                    FilterBuilder _filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityName), fc.getFilterCondition(), true);
                    _filterBuilder.buildFilter(false);
                    return _filterBuilder.getQFilter();
                }
                return null;
            });
            if(qFilter != null){
                qfBuilder.add(qFilter);
            }

            if (BaseDataTypeEnum.ASSISTANTDATA.getCode().equals(baseDataType)) {
                // 辅助资料可以这里需要执行二次过滤

            }


        }else if(BaseDataTypeEnum.CUSTOM.getCode().equals(baseDataType)){
            QFilter filter = new QFilter("objectid", "=", objectId);
            qfBuilder.add(filter);
        }
        return qfBuilder;
    }


    /**
     * Loads only the fields the mapping below reads, including both entry collections, then
     * delegates.
     */
    public static BaseDataInfoBean getBaseDataInfo(long bdId){
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("epbs_basedataobject",
                "id,number,name,type,valuesource,assistanttype,entryentity,entryentity.sourcenumber," +
                        "entryentity.znumber,entryentity.zname,entryentity.isnumber,entryentity.isname," +
                        "entryentity.isparent,entryentity.isrefparent,centryentity,centryentity.cisnumber,centryentity.cisname,centryentity.cnumber,centryentity.cname",
                new QFilter("id", "=", bdId).toArray());

        return getBaseDataInfo(dynamicObject);
    }

    /**
     * Returns null for a null record. entityName defaults to epbs_basedata. It becomes
     * valuesource.id for database types and bos_assistantdata_detail for assistant data, and an
     * unknown type keeps the default.
     */
    public static BaseDataInfoBean getBaseDataInfo(DynamicObject dynamicObject){
        if (dynamicObject == null){
            return null;
        }
        String entityName = "epbs_basedata";
        String srcNumberField = null;
        String srcNameField = null;
        String srcParentField = null;
        String srcRefParentField = null;
        String type = dynamicObject.getString("type");
        if(BaseDataTypeEnum.DATABASE.getCode().equals(type)){
            entityName = dynamicObject.getString("valuesource.id");

        }else if(BaseDataTypeEnum.ASSISTANTDATA.getCode().equals(type)){
            entityName = "bos_assistantdata_detail";

        }else if(BaseDataTypeEnum.CUSTOM.getCode().equals(type)){
            entityName = "epbs_basedata";

        }
        // LinkedHashMap keeps display entries in entry order, keyed by source field name, so two
        // entries resolving to the same field leave one key.
        Map<String, Pair<String, String>> srcField2DisplayNumberAndName = new LinkedHashMap<>();
        if(BaseDataTypeEnum.CUSTOM.getCode().equals(type)){
            DynamicObjectCollection cEntryentity = dynamicObject.getDynamicObjectCollection("centryentity");

            // Each custom entry flagged as number or name looks up its real field name in
            // epbs_basedatarelation by entry id. An entry with both flags is queried twice, and
            // one with no relation row is skipped. Parent fields stay null for custom types.
            for(DynamicObject object : cEntryentity){
                if(object.getBoolean("cisnumber")){
                    DynamicObject reDy = QueryServiceHelper.queryOne("epbs_basedatarelation",
                            "fieldname",
                            new QFBuilder("fieldid", "in", object.getLong("id")).toArray());
                    if(reDy != null){
                        srcNumberField = reDy.getString("fieldname");
                        srcField2DisplayNumberAndName.put(srcNumberField, Pair.onePair(object.getString("cnumber"), object.getString("cname")));
                    }
                }
                if(object.getBoolean("cisname")){
                    DynamicObject reDy = QueryServiceHelper.queryOne("epbs_basedatarelation",
                            "fieldname",
                            new QFBuilder("fieldid", "in", object.getLong("id")).toArray());
                    if(reDy != null){
                        srcNameField = reDy.getString("fieldname");
                        srcField2DisplayNumberAndName.put(srcNameField, Pair.onePair(object.getString("cnumber"), object.getString("cname")));
                    }
                }
            }

        }else{
            // The else-if chain gives each entry one role, checking number, then name, then
            // parent, then referenced parent. A later entry with the same role overwrites an
            // earlier one.
            for(DynamicObject object : dynamicObject.getDynamicObjectCollection("entryentity")){
                if(object.getBoolean("isnumber")){
                    srcNumberField = object.getString("sourcenumber");
                    srcField2DisplayNumberAndName.put(srcNumberField, Pair.onePair(object.getString("znumber"), object.getString("zname")));
                } else if(object.getBoolean("isname")){
                    srcNameField = object.getString("sourcenumber");
                    srcField2DisplayNumberAndName.put(srcNameField, Pair.onePair(object.getString("znumber"), object.getString("zname")));
                } else if(object.getBoolean("isparent")){
                    srcParentField = object.getString("sourcenumber");
                } else if(object.getBoolean("isrefparent")){
                    srcRefParentField = object.getString("sourcenumber");
                }
            }
        }

        BaseDataInfoBean dataInfoBean =  new BaseDataInfoBean(
                dynamicObject.getLong("id"),
                entityName,
                srcNumberField,
                srcNameField,
                srcParentField,
                type,
                srcField2DisplayNumberAndName);
        dataInfoBean.setNumber(dynamicObject.getString("number"));
        dataInfoBean.setName(dynamicObject.getString("name"));
        // A null here makes the bean's getter fall back to the entity's primary key name.
        dataInfoBean.setSrcRefParentField(srcRefParentField);
        return dataInfoBean;
    }


    /**
     * Returns the custom fields first, in the order the relation query yields them, then one bean
     * per column entry. Custom entries without a relation row are left out.
     */
    public static List<BaseDataFieldInfoBean> getBaseDataFieldInfo(long bdId){
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("epbs_basedataobject",
                "entryentity,entryentity.sourcenumber," +"entryentity.znumber,entryentity.zname,centryentity,centryentity.cnumber,centryentity.cname",
                new QFilter("id", "=", bdId).toArray());
        Map<Long, Pair<String, String>> realFieldId2DisplayNumberAndName = new LinkedHashMap<>();
        List<Long> fields = new ArrayList<>();
        for(DynamicObject customField : dynamicObject.getDynamicObjectCollection("centryentity")){
            Long id = customField.getLong("id");
            fields.add(id);
            realFieldId2DisplayNumberAndName.put(id, Pair.onePair(customField.getString("cnumber"), customField.getString("cname")));
        }
        DynamicObjectCollection reDy = QueryServiceHelper.query("epbs_basedatarelation",
                "fieldid,fieldname",
                new QFilter("fieldid", "in", fields).toArray());

        // Each relation row is matched back to its custom entry by field id to take the display
        // number and name from cnumber and cname.
        List<BaseDataFieldInfoBean> baseDataFieldInfoBeans = reDy.stream().map(dy ->{
            Pair<String, String> pair = realFieldId2DisplayNumberAndName.get(dy.getLong("fieldid"));
            return  new BaseDataFieldInfoBean(dy.getLong("fieldid"),
                    dy.getString("fieldname"),
                    pair.p1,
                    pair.p2);
        }).collect(Collectors.toList());

        for(DynamicObject columnField : dynamicObject.getDynamicObjectCollection("entryentity")){
            baseDataFieldInfoBeans.add(new BaseDataFieldInfoBean(columnField.getLong("id"),
                    columnField.getString("sourcenumber"),
                    columnField.getString("znumber"),
                    columnField.getString("zname")));
        }


        return baseDataFieldInfoBeans;
    }
}
