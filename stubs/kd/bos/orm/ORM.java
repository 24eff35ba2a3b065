// Stand-in for the platform's ORM object: queries, counts and new data objects of an entity,
// through the ORM over the one H2 database.
package kd.bos.orm;

import host.db.Metadata;
import host.db.Orm;
import host.db.SqlDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Metadata.get(entityName));
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, 0, -1);
    }

    /** Rows from start (0-based), at most limit of them (limit 0 or less: all). */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy,
            int start, int limit) {
        Object[] q = Orm.querySql(entityName, selectFields, filters, orderBy, limit);
        String sql = (String) q[0];
        if (start > 0) {
            sql += " OFFSET " + start;
        }
        return new SqlDataSet(sql, (Object[]) q[1]);
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Orm.queryIds(entityName, filters, null, -1).size();
    }

    /** The data set's rows as plain data objects keyed by the field names. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        RowMeta meta = ds.getRowMeta();
        DynamicObjectType type = new DynamicObjectType("plain");
        for (int i = 0; i < meta.getFieldCount(); i++) {
            type.registerProperty(new DynamicSimpleProperty(meta.getFieldName(i), Object.class, null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Row row : ds) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < meta.getFieldCount(); i++) {
                o.set(i, row.get(i));
            }
            rows.add(o);
        }
        return rows;
    }
}
