// Stand-in for the platform's log ORM: the log entities kept on the same H2 database through the
// ORM.
package kd.bos.logorm;

import java.util.List;

import host.db.Metadata;
import host.db.Orm;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class LogORM {
    public static LogORM create() {
        return new LogORM();
    }

    public void insert(List<DynamicObject> objects) {
        Orm.save(objects.toArray(new DynamicObject[0]));
    }

    /** Rows from start (0-based), at most top of them; a top of 0 or less gives all rows. */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, int top, int start) {
        DynamicObjectCollection all = Orm.query(entityName, selectFields, filters, null, top <= 0 ? -1 : start + top);
        int from = Math.min(all.size(), start);
        return new DynamicObjectCollection(all.getDynamicObjectType(), null, all.subList(from, all.size()));
    }

    public int delete(String entityName, QFilter[] filters) {
        return Orm.delete(Metadata.get(entityName), Orm.queryIds(entityName, filters, null, -1));
    }

    public int count(String entityName, QFilter[] filters) {
        return Orm.queryIds(entityName, filters, null, -1).size();
    }

    /** Rows from start (0-based), at most limit of them. */
    public DataSet queryDataSet(String entityName, String selectFields, QFilter[] filters, int start, int limit) {
        return ORM.create().queryDataSet(entityName, entityName, selectFields, filters, null, start, limit);
    }
}
