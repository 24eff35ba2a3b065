package kd.epm.epbs.business.permission.data.handler.wrn2no.biz;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Consumer;

import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.permission.data.context.IBizPermContext;
import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;
import kd.epm.epbs.common.cache.permset.bean.DataPermTreeItem;
import kd.epm.epbs.common.cache.permset.bean.DataPermValueItem;

/**
 * <p> 计算方式: 只读权限内的业务数据, 即读权限排除写权限和例外
 */
public class BizOnlyReadLogicHanlder extends BizWriteLogicHanlder {

    /**
     * An admin, or no permission set on the biz number, may write every record, so none is
     * read-only.
     */
    @Override
    public Collection<Long> getBizIds(IBizPermContext _ctx, Collection<Long> bizIds) {
        if (_ctx.isAdmin() || CollectionUtils.isEmpty(_ctx.getAuthSetCache().hitBiz(_ctx.getBizNum()))) {
            return Collections.emptySet();
        }
        return super.getBizIds(_ctx, bizIds);
    }

    /**
     * Read grants are the permitted ones; write grants are set aside with the exceptions, so
     * records that may be written are not read-only.
     */
    @Override
    protected void handlerBiz(DataPermTreeItem dataPermTreeItem,
                              Consumer<DataPermMemItem> permHandler,
                              Consumer<DataPermMemItem> exceptHandler) {
        for (DataPermValueItem dataPermValueItem : dataPermTreeItem.getRead()) {
            permHandler.accept(dataPermValueItem.getMembs()[0]);
        }
        for (DataPermValueItem dataPermValueItem : dataPermTreeItem.getWrite()) {
            exceptHandler.accept(dataPermValueItem.getMembs()[0]);
        }
        for (DataPermValueItem dataPermValueItem : dataPermTreeItem.getExcept()) {
            exceptHandler.accept(dataPermValueItem.getMembs()[0]);
        }
    }
}
