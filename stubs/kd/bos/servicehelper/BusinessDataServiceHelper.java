// Stand-in for the platform's business data service: whole data objects with their entries, from H2.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.db.Metadata;
import host.db.Orm;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Metadata.get(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return partial(selectProperties, Orm.load(entityName, filters, null, -1));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return partial(selectProperties, Orm.load(entityName, filters, orderBy, -1));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return partial(selectProperties, Orm.load(entityName, filters, orderBy, top));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        List<Object> ids = Orm.queryIds(entityName, filters, orderBy, -1);
        int from = Math.min(ids.size(), Math.max(0, pageIndex) * pageSize);
        return Orm.loadByIds(Metadata.get(entityName), ids.subList(from, Math.min(ids.size(), from + pageSize)));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Orm.loadByIds(type, Arrays.asList(pks));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] found = Orm.loadByIds(Metadata.get(entityName), java.util.Collections.singletonList(pk));
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        // The selectProperties argument is ignored here, so the object holds every property,
        // unlike the platform's loadSingle, which loads only the listed properties.
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        DynamicObject[] found = Orm.loadByIds(type, java.util.Collections.singletonList(pk));
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        // The selectProperties argument is ignored here, and partial is not applied, so the object
        // carries every property and saving it writes all of them.
        DynamicObject[] found = Orm.load(entityName, filters, null, 1);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        // No cache is kept in this stub: each call reads H2 again and returns a new object, unlike
        // the platform's version, which serves objects from a cache.
        return loadSingle(pk, entityName);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        // This also reads H2 on every call rather than from a cache, so two calls give separate
        // objects for the same key.
        return byId(Orm.loadByIds(Metadata.get(entityName), Arrays.asList(pks)));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return byId(Orm.load(entityName, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byId(Orm.load(entityName, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return byId(Orm.loadByIds(type, Arrays.asList(pks)));
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    /**
     * Objects loaded with a list of properties hold only those (the top-level names of the list), so
     * saving them writes only those.
     */
    private static DynamicObject[] partial(String selectProperties, DynamicObject[] objects) {
        if (selectProperties != null && !selectProperties.trim().isEmpty()) {
            java.util.Set<String> names = new java.util.HashSet<>();
            for (String p : selectProperties.split(",")) {
                names.add(p.trim().split("\\.")[0]);
            }
            for (DynamicObject o : objects) {
                o.setLoadedProperties(names);
            }
        }
        return objects;
    }

    private static Map<Object, DynamicObject> byId(DynamicObject[] objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : objects) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }
}
