/*
 * Handler contract for a business object: ids collected by key, all member ids of the form, and an
 * optional check per item. By default afterCustomCollect returns the collected map as is, and
 * check accepts every item.
 */
package kd.epm.epbs.business.permission.data.context;

import java.util.Collection;
import java.util.Map;

import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;

public interface IBizDataPermHandler<T extends IBizPermContext> extends IDataPermHandler<T> {
    Map<String, Collection<Long>> afterCollect(boolean hasAllPerm);

    default Object afterCustomCollect(boolean hasAllPerm, Object cols) {
        return afterCollect(hasAllPerm);
    }

    Collection<Long> getAllMemberIds();

    /**
     * 校验是否满足权限
     */
    default boolean check(Long bizId, DataPermMemItem item) {
        return true;
    }

}
