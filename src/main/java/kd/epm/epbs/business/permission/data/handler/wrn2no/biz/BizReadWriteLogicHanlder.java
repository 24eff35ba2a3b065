/*
 * Builds on BizWriteLogicHanlder: the parent's grant handling runs first, and then read grants are
 * also passed to the permitted handler, so records that may only be read count too.
 */
package kd.epm.epbs.business.permission.data.handler.wrn2no.biz;

import java.util.function.Consumer;

import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;
import kd.epm.epbs.common.cache.permset.bean.DataPermTreeItem;
import kd.epm.epbs.common.cache.permset.bean.DataPermValueItem;

/**
 * <p> 计算方式: 读或写权限内的业务数据, 排除例外
 */
public class BizReadWriteLogicHanlder extends BizWriteLogicHanlder {

    /**
     * Read grants count like write grants.
     */
    @Override
    protected void handlerBiz(DataPermTreeItem dataPermTreeItem,
                              Consumer<DataPermMemItem> permHandler,
                              Consumer<DataPermMemItem> exceptHandler) {
        super.handlerBiz(dataPermTreeItem, permHandler, exceptHandler);
        // Only the first member of each read value item is passed on, the same position
        // BizOnlyReadLogicHanlder takes.
        for (DataPermValueItem dataPermValueItem : dataPermTreeItem.getRead()) {
            permHandler.accept(dataPermValueItem.getMembs()[0]);
        }
    }
}
