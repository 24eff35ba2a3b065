/*
 * Imports one base-data record that arrives as a DynamicObject and returns its primary key. It
 * first looks for a stored record of the same entity. Two entities listed in ENTITY_UN_FIELDS_MAP
 * are matched on a combination of fields; every other entity is matched on its number field. A
 * match is updated by copying the imported values over it and keeps its original creation time.
 * When nothing matches, a new record is created with the imported primary key, the current time
 * and the current user as creator. The record is then saved through TXUtils.requiresNew.
 */
package kd.epm.epbs.business.dataimport;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.ICreateTimeProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.UserUtils;

public class FileResourceImportHelper {

    /**
     * entityName must resolve to a BasedataEntityType, or the cast below throws
     * ClassCastException. The method changes importObj itself, because it removes locale rows from
     * that object.
     */
    public static Object importByDynamic(DynamicObject importObj, String entityName) {
        // 获取所有字段
        Map<String, String> propertyMap = getAllProperties(entityName);
        // 处理多语言文本相关数据
        if(propertyMap.containsKey("multilanguagetext")){
            Object multiLang = importObj.get("multilanguagetext");
            if(multiLang instanceof LocaleDynamicObjectCollection){
                LocaleDynamicObjectCollection localeColl = (LocaleDynamicObjectCollection)multiLang;
                // Entries with an empty pkid are removed from the imported collection in place, so
                // the copy further down carries only entries that have a pkid.
                localeColl.removeIf(localeDyn -> StringUtils.isEmpty(localeDyn.getString("pkid")));
            }
        }

        BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(entityName);
        String numberProperty = dataEntityType.getNumberProperty();
        Object number = importObj.get(numberProperty);
        ICreateTimeProperty createTimeProperty = dataEntityType.getCreateTimeProperty();
        IDataEntityProperty createdByProperty = getCreatedByProperty(dataEntityType);
        ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
        // If the entity has no primary key, the name falls back to "id".
        String pkKey = primaryKey != null ? primaryKey.getName() : "id";
        // The copy skips the primary key and the creator. A new record sets both explicitly, and
        // an existing record keeps its own values for them.
        Set<String> ignoreKeys = new HashSet<>(Collections.singletonList(pkKey));
        if(createdByProperty != null){
            ignoreKeys.add(createdByProperty.getName());
        }
        DynamicObject dynamicObject = getLocalDynamicObject(entityName, numberProperty, number, importObj);
        if(dynamicObject == null){
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
            DynamicObjectUtils.copy(importObj, dynamicObject, ignoreKeys);
            // A new record takes the primary key of the imported object, so the returned key
            // equals the source key.
            dynamicObject.set(pkKey, importObj.getPkValue());
            if(createTimeProperty != null){
                dynamicObject.set(createTimeProperty.getName(), TimeServiceHelper.now());
            }
            if(createdByProperty != null){
                // The creator of a new record is the current user, loaded from bos_user.
                dynamicObject.set(createdByProperty.getName(), BusinessDataServiceHelper.loadSingle(UserUtils.getUserId(), "bos_user"));
            }
        }else{
            if(createTimeProperty != null){
                // When the record already exists, the creation time is also kept out of the copy,
                // so the stored creation time survives the import.
                ignoreKeys.add(createTimeProperty.getName());
            }
            DynamicObjectUtils.copy(importObj, dynamicObject, ignoreKeys);
            if(createdByProperty != null){
                // The creator is set back to its own stored value, so the existing creator stays
                // as it is.
                dynamicObject.set(createdByProperty.getName(), dynamicObject.get(createdByProperty.getName()));
            }
        }
        // 在独立事务中保存
        DynamicObject finalDynamicObject = dynamicObject;
        TXUtils.requiresNew(
                "isc.updateTableModel",
                tx -> SaveServiceHelper.save(new DynamicObject[]{finalDynamicObject})
        );
        // The key is read after the save. For a new record it is the imported primary key.
        return dynamicObject.getPkValue();
    }

    /**
     * Maps each property key to its alias for the whole entity. The predicate accepts every alias.
     */
    private static Map<String, String> getAllProperties(String entityNumber) {
        Map<String, String> map = new HashMap<>(16);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        getPropertyToAlias("", map, properties, alias -> Boolean.TRUE);
        return map;
    }

    /**
     * Fields of an entry property are stored as "entry.field", for example "entryentity.amount",
     * and the entry itself gets no key. A nested entry passes only its own name as the prefix, not
     * the full path.
     */
    private static void getPropertyToAlias(String prefix, Map<String, String> map, DataEntityPropertyCollection properties, Predicate<String> filter) {
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if (property instanceof EntryProp) {
                DynamicObjectType itemPropertyType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                getPropertyToAlias(name, map, itemPropertyType.getProperties(), filter);
                continue;
            }
            String alias;
            // Assigns the alias inside the test, so the same value is then stored in the map.
            if (filter.test(alias = property.getAlias())) {
                String key = StringUtils.isNotEmpty(prefix) ? prefix + "." + name: name;
                map.put(key, alias);
            }
        }
    }

    /**
     * Returns the first top-level CreaterProp, or null if there is none. The entries are not
     * searched.
     */
    public static IDataEntityProperty getCreatedByProperty(BasedataEntityType dataEntityType) {
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            if (property instanceof CreaterProp) {
                return property;
            }
        }
        return null;
    }

    /**
     * Returns the full stored record that matches importObj, or null when nothing matches or the
     * entity has no primary key. The lookup first queries only the primary key and then loads the
     * whole record by that key.
     */
    public static DynamicObject getLocalDynamicObject(String entityname,String numberProperty, Object number, DynamicObject importObj){
        List<String> unFields = ENTITY_UN_FIELDS_MAP.get(entityname);
        QFilter qFilter = null;
        if(unFields != null){
            for (String unField : unFields) {
                // The values are read with the listed paths, for example "catalog.number" for
                // epdm_dm, so they come from the related object.
                Object value = importObj.get(unField);
                QFilter qFilter1 = new QFilter(unField, "=", value);
                // The first field's filter becomes the root, and each later one is joined to it
                // with and. For epdm_dm this gives catalog.number = X and number = Y.
                if(qFilter == null){
                    qFilter = qFilter1;
                    continue;
                }
                qFilter.and(qFilter1);
            }
        }else{
            qFilter = new QFilter(numberProperty, "=", number);
        }
        Object pk = null;
        // qFilter stays null only when a listed field list is empty.
        if(qFilter != null){
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityname);
            if(dataEntityType.getPrimaryKey() != null){
                String pkKey = dataEntityType.getPrimaryKey().getName();
                // If several rows match, queryOne returns one of them.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityname, pkKey, qFilter.toArray());
                if(dynamicObject != null){
                    pk = dynamicObject.get(pkKey);
                }
            }
        }
        if(pk != null){
            return BusinessDataServiceHelper.loadSingle(pk, entityname);
        }
        return null;
    }

    // 以下实体按所列字段组合查找已有数据，而不是按编码
    private static final Map<String, List<String>> ENTITY_UN_FIELDS_MAP = new HashMap<>(16);
    static{
        // 数据模型预置项目, datamodel.number和field作为唯一键
        ENTITY_UN_FIELDS_MAP.put("epdm_dm_preset", Arrays.asList("datamodel.number", "field"));
        // 数据模型, catalog.number和number作为唯一键
        ENTITY_UN_FIELDS_MAP.put("epdm_dm", Arrays.asList("catalog.number", "number"));
    }
}
