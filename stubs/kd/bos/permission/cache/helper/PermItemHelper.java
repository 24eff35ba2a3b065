// Stand-in for the platform's permission item helper: item names from perm_permitem, whose number
// is the permission item id.
package kd.bos.permission.cache.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermItemHelper {
    /** The item's name, or null when no such item is registered. */
    public static String getPermItemNameById(String permItemId) {
        DynamicObject item = QueryServiceHelper.queryOne("perm_permitem", "name", new QFilter("number", "=", permItemId).toArray());
        return item == null ? null : item.getString("name");
    }
}
