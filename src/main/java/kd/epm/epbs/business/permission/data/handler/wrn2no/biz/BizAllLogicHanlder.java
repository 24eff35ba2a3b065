/*
 * Gathers every business permission value of the matched schemes for one business object type into
 * a handler, then lets the handler turn them into the result, with read, write and exception
 * entries mixed together. Admins, and types that no scheme covers, get a result built with true
 * and null without touching any handler.
 */
package kd.epm.epbs.business.permission.data.handler.wrn2no.biz;

import java.util.Collection;

import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.permission.bean.BizPermResult;
import kd.epm.epbs.business.permission.data.context.DefaultBizDataPermHandler;
import kd.epm.epbs.business.permission.data.context.IBizDataPermHandler;
import kd.epm.epbs.business.permission.data.context.IBizPermContext;
import kd.epm.epbs.business.permission.data.helper.DataPermCacheHelper;
import kd.epm.epbs.common.cache.permset.bean.DataPermTreeItem;
import kd.epm.epbs.common.cache.permset.bean.DataPermValueItem;
import kd.epm.epbs.common.cache.permset.bean.MatchPermSetItem;
import kd.epm.epbs.common.enums.DataPermValEnum;

public class BizAllLogicHanlder  {

    /**
     * <p> 权限id与读写权限无关,混合查.
     * @param ctx
     * @param bizIds oid或key值.
     *               由于使用混合模式,因此值和值组区分不出来.
     */
    public BizPermResult getBizRecords(IBizPermContext ctx, Object bizIds) {
        if(ctx.isAdmin()){
            return new BizPermResult(true,null);
        }

        Collection<MatchPermSetItem> permDimItems = ctx.getAuthSetCache().hitBiz(ctx.getBizNum());
        if(CollectionUtils.isEmpty(permDimItems)){
            return new BizPermResult(true,null);
        }

        IBizDataPermHandler bizHandler = getHandler(ctx);
        // 混合取出.
        DataPermCacheHelper.hitDataPerm(ctx, permDimItems, (permSetItem, items) -> {
            // Each entry is passed with its DataPermValEnum value as a string, so the handler can
            // tell write, read and exception members apart. Only column 0 of each value item is
            // read.
            for (DataPermTreeItem treeItem : items) {
                for (DataPermValueItem valueItem : treeItem.getWrite()) {
                    bizHandler.beforeCollect(DataPermValEnum.WRITE.getVal()+"",valueItem.getMembs()[0]);
                }
                for (DataPermValueItem valueItem : treeItem.getRead()) {
                    bizHandler.beforeCollect(DataPermValEnum.READ.getVal()+"",valueItem.getMembs()[0]);
                }
                for (DataPermValueItem valueItem : treeItem.getExcept()) {
                    bizHandler.beforeCollect(DataPermValEnum.EXCEPT.getVal()+"",valueItem.getMembs()[0]);
                }
            }
            // The callback returns false for every matched item.
            return false;
        });
        // afterCustomCollect is called once, after all entries are passed in, with false and the
        // caller's bizIds.
        return (BizPermResult) bizHandler.afterCustomCollect(false, bizIds);
    }




    /**
     * Returns the context's handler, or a new DefaultBizDataPermHandler bound to the context. A
     * new default one is created on each call while the context has none.
     */
    static IBizDataPermHandler getHandler(IBizPermContext ctx) {
        IBizDataPermHandler bizHandler = ctx.getBizHandler();

        if(bizHandler == null){
            bizHandler = new DefaultBizDataPermHandler();
            bizHandler.setContext(ctx);
        }
        return bizHandler;
    }

}
