/*
 * Common handler contract: bind a context, receive each authorised item before collection, and
 * then produce a result whose type the implementation chooses.
 */
package kd.epm.epbs.business.permission.data.context;

import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;

public interface IDataPermHandler<T extends IPermContext> {

    void setContext(T _ctx);

    /**
     * 授权收集前的预处理
     */
    void beforeCollect(String key, DataPermMemItem item);


    /**
     * 授权结果后置处理
     */
    Object afterCustomCollect(boolean hasAllPerm, Object cols);

}
