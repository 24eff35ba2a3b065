/*
 * Fetches one page by querying up to the page's last row and copying the rows from the page's
 * start onward.
 */
package kd.epm.epbs.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Queries one page of an entity's rows; pages count from 0.
 */
public class QueryByPageServiceHelper {

    public static DynamicObjectCollection queryByPage(String entityName, String selectFields, QFilter[] filters,
            String orderBy, int page, int pageRows) {
        // Example: page 2 with 10 rows starts at row 20, the query asks for 30 rows, and rows 20
        // to 29 are kept.
        int start = page * pageRows;
        DynamicObjectCollection all = QueryServiceHelper.query(entityName, selectFields, filters, orderBy, start + pageRows);
        DynamicObjectCollection result = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        // A page past the last row gives an empty collection of the same row type.
        for (int i = start; i < all.size(); i++) {
            DynamicObject row = all.get(i);
            result.add(row);
        }
        return result;
    }
}
