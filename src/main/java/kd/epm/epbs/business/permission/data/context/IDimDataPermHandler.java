/*
 * Contract for turning dimension permission items into member ids or numbers, and for listing a
 * dimension's members. Implementations need setContext before any other call. afterCustomCollect
 * returns null unless overridden, whereas the business handler's default returns its collected
 * map.
 */
package kd.epm.epbs.business.permission.data.context;

import java.util.Collection;

import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;
import kd.epm.epbs.common.cache.permset.bean.SinglePermDimItem;

public interface IDimDataPermHandler<T extends PermContext> {

    void setContext(T _ctx);

    /**
     * 收集授权维度上的成员
     */
    Collection<Long> collect(SinglePermDimItem singlePermDimItem, DataPermMemItem item);

    Collection<String> collectNums(SinglePermDimItem singlePermDimItem, DataPermMemItem item);

    /**
     * 获取成员数据集合
     */
    Collection<Long> getMemeberIds(SinglePermDimItem singlePermDimItem);

    /**
     * 获取成员Number数据集合
     */
    Collection<String> getMemeberNumber(SinglePermDimItem singlePermDimItem);

    default Object afterCustomCollect(boolean hasAllPerm, Object cols) {
        return null;
    }
}
