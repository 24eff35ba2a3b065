/*
 * Works out which business ids and custom results a user may write to, using the permission sets
 * matched for the context's business number and DataPermCacheHelper.hitDataPerm. Each matched tree
 * item yields write members and except members. handler and handlerBiz send these either into two
 * local id sets or into the context's biz handler under string keys. getResults then keeps the
 * candidate ids found in the write set and removes the except ids. Admin contexts and contexts
 * with no matched permission set keep the input unfiltered. getMemberIds walks sets for several
 * dimensions and keeps the last visited set and the active biz handler in instance fields between
 * callbacks.
 */
package kd.epm.epbs.business.permission.data.handler.wrn2no.biz;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.permission.bean.PermCollectionResult;
import kd.epm.epbs.business.permission.data.context.IBizDataPermHandler;
import kd.epm.epbs.business.permission.data.context.IBizPermContext;
import kd.epm.epbs.business.permission.data.context.IDimDataPermHandler;
import kd.epm.epbs.business.permission.data.handler.DataPermResult;
import kd.epm.epbs.business.permission.data.handler.DataPermRowResult;
import kd.epm.epbs.business.permission.data.handler.IBizPermLogicHandler;
import kd.epm.epbs.business.permission.data.helper.DataPermCacheHelper;
import kd.epm.epbs.common.cache.permset.AuthSetBeanCache;
import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;
import kd.epm.epbs.common.cache.permset.bean.DataPermTreeItem;
import kd.epm.epbs.common.cache.permset.bean.DataPermValueItem;
import kd.epm.epbs.common.cache.permset.bean.MatchPermSetItem;
import kd.epm.epbs.common.cache.permset.bean.SinglePermDimItem;
import kd.epm.epbs.common.enums.DataPermValEnum;
import kd.epm.epbs.common.util.IDUtils;

/**
 * 控制业务
 *
 */
public class BizWriteLogicHanlder implements IBizPermLogicHandler {
    /**
     * Biz handler used by getMemberIds while it buffers biz members. It is reloaded from the
     * context in each getMemberIds call that finds matched sets, and it is set to null once its
     * buffered entries are flushed, after which members go straight into the result.
     */
    private IBizDataPermHandler bizHandler;
    /**
     * Permission set seen last by the getMemberIds callback; a non-null value on a later callback
     * is what triggers the flush of the buffered biz handler. It is not cleared between calls, so
     * it can hold a set from an earlier call on the same instance.
     */
    private MatchPermSetItem prePermSet;

    /**
     * Visits every matched permission set: the callback returns false, which lets hitDataPerm go
     * on to the next set instead of stopping, and each tree item of each set is passed to
     * handlerBiz.
     */
    protected final void handler(IBizPermContext _ctx,
                                 Collection<MatchPermSetItem> permDimItems,
                                 Consumer<DataPermMemItem> permHandler,
                                 Consumer<DataPermMemItem> exceptHandler) {
        DataPermCacheHelper.hitDataPerm(_ctx, permDimItems, (permSetItem1, dataPermTreeItems1) -> {

            for (DataPermTreeItem dataPermTreeItem : dataPermTreeItems1) {
                handlerBiz(dataPermTreeItem, permHandler, exceptHandler);
            }

            return false;
        });
    }

    /**
     * Only the member at position 0 of each value item is passed on; any further members in membs
     * are ignored here.
     */
    protected void handlerBiz(DataPermTreeItem dataPermTreeItem,
                              Consumer<DataPermMemItem> permHandler,
                              Consumer<DataPermMemItem> exceptHandler) {

        for (DataPermValueItem dataPermValueItem : dataPermTreeItem.getWrite()) {
            permHandler.accept(dataPermValueItem.getMembs()[0]);
        }
        for (DataPermValueItem dataPermValueItem : dataPermTreeItem.getExcept()) {
            exceptHandler.accept(dataPermValueItem.getMembs()[0]);
        }
    }
    
    @Override
    public Collection<Long> getBizIds(IBizPermContext _ctx, Collection<Long> bizIds){
        // Admins bypass filtering and get the given ids back unchanged, including a null input.
        if (_ctx.isAdmin()) {
            return bizIds;
        }
        Collection<MatchPermSetItem> permDimItems = _ctx.getAuthSetCache().hitBiz(_ctx.getBizNum());
        // No permission set defined for this business means no restriction, so the input is
        // returned as is.
        if (CollectionUtils.isEmpty(permDimItems)) {
            return bizIds;
        }
        IBizDataPermHandler bizHandler = _ctx.getBizHandler();
        // Without a biz handler, write and except member ids are gathered into two hash sets, so
        // duplicate members count once.
        if (bizHandler == null) {
            Collection<Long> cols = new HashSet<>(16);
            Collection<Long> exceptCols = new HashSet<>(16);
            handler(_ctx, permDimItems,
                    item -> cols.add(item.getMemId()),
                    item -> exceptCols.add(item.getMemId()));

            return getResults(bizIds, cols, exceptCols);
        } else {
            // With a biz handler, write members are buffered under the data perm type value as a
            // string key and except members under the EXCEPT value; afterCollect(false) then
            // returns a map from those keys to the collected ids.
            handler(_ctx, permDimItems,
                    item -> bizHandler.beforeCollect(_ctx.getDataPermType().getVal() + "", item),
                    item -> bizHandler.beforeCollect(DataPermValEnum.EXCEPT.getVal() + "", item));

            Collection<Long> cols = (Collection<Long>) bizHandler.afterCollect(false).get(_ctx.getDataPermType().getVal() + "");
            Collection<Long> exceptCols = (Collection<Long>) bizHandler.afterCollect(false).get(DataPermValEnum.EXCEPT.getVal() + "");

            return getResults(bizIds, cols, exceptCols);
        }
    }

    @Override
    public Object getCustomResult(IBizPermContext _ctx, Object targetVal) {
        IBizDataPermHandler bizHandler = _ctx.getBizHandler();
        // Admins and businesses without matched sets get an unrestricted result: a
        // PermCollectionResult flagged true that wraps targetVal, or the biz handler's
        // afterCustomCollect called with true.
        if (_ctx.isAdmin()) {
            return bizHandler == null ? new PermCollectionResult(true, (Collection<Long>)targetVal) : bizHandler.afterCustomCollect(true, targetVal);
        }
        Collection<MatchPermSetItem> permDimItems = _ctx.getAuthSetCache().hitBiz(_ctx.getBizNum());
        if (CollectionUtils.isEmpty(permDimItems)) {
            return bizHandler == null ? new PermCollectionResult(true, (Collection<Long>)targetVal) : bizHandler.afterCustomCollect(true, targetVal);
        }

        if (bizHandler == null) {
            Collection<Long> cols = new HashSet<>(16);
            Collection<Long> exceptCols = new HashSet<>(16);
            handler(_ctx, permDimItems,
                    item -> cols.add(item.getMemId()),
                    item -> exceptCols.add(item.getMemId()));

            // targetVal plays no part in this branch: getResults receives null candidates, so the
            // result is the write ids minus the except ids.
            return new PermCollectionResult(getResults(null, cols, exceptCols));
        } else {

            handler(_ctx, permDimItems,
                    item -> bizHandler.beforeCollect(_ctx.getDataPermType().getVal() + "", item),
                    item -> bizHandler.beforeCollect(DataPermValEnum.EXCEPT.getVal() + "", item));

            // The handler builds the final object from its buffered members and targetVal, with
            // the flag false to mark a restricted result.
            return bizHandler.afterCustomCollect(false, targetVal);
        }
    }

    /**
     * Returns perms itself when it is null or empty, so callers can get null back. With
     * candidates, only those also in perms are kept in a new set; without candidates, perms is
     * used directly and except ids are removed from it in place. Example: bizIds {1,2,3}, perms
     * {2,3,4}, except {3} gives {2}; with bizIds null the result is {2,4}.
     */
    protected Collection<Long> getResults(Collection<Long> bizIds, Collection<Long> perms, Collection<Long> exceptPerms) {
        if (CollectionUtils.isEmpty(perms)) {
            return perms;
        }
        if (bizIds != null) {
            bizIds = bizIds.stream().filter(e -> perms.contains(e)).collect(Collectors.toSet());
        } else {
            bizIds = perms;
        }
        if (null != exceptPerms && !exceptPerms.isEmpty() && bizIds != null && CollectionUtils.isNotEmpty(bizIds)) {
            bizIds.removeIf(e -> exceptPerms.contains(e));
        }

        return bizIds;
    }

    @Override
    public Collection<String> getMemberIds(IBizPermContext _ctx, Long bizId, String tarDimNum, Map<String, Collection<Long>> dimMemIds){
        if (_ctx.isAdmin()) {
            return null;
        }

        // Copies the keys so that adding tarDimNum leaves the caller's map unchanged; the union of
        // dimensions selects which permission sets authSet.hit returns.
        Set<String> dimNums = new HashSet<>(dimMemIds.keySet());
        dimNums.add(tarDimNum);
        AuthSetBeanCache authSet = _ctx.getAuthSetCache();
        Collection<MatchPermSetItem> permDimItems = authSet.hit(_ctx.getBizNum(), dimNums);
        if (CollectionUtils.isEmpty(permDimItems)) {
            return null;
        }

        DataPermResult<Long> result = new DataPermResult<>();
        bizHandler = _ctx.getBizHandler();
        IDimDataPermHandler handler = _ctx.getHandler();
        // Business members are filed under this key, the business number followed by |0, while
        // dimension members are filed under their dimension number.
        String bizKey = _ctx.getBizNum() + "|0";
        DataPermCacheHelper.hitDataPerm(_ctx, permDimItems, (permSetItem, dataPermTreeItems) -> {
            // When a later set arrives while a biz handler is buffering, its collected entries are
            // flushed into result and the handler is dropped, so later biz members go straight
            // into result. Keys built below start with "0" for except members and "1" for write
            // members, so each flushed entry is added as either an except or a normal record.
            if (prePermSet != null && bizHandler != null && bizId > 0) {
                //清空前置的
                Map<String, Collection<Long>> map = bizHandler.afterCollect(false);

                map.forEach((key, ids) -> {
                    String[] split = key.split("&");
                    if (split[0].equals("0")) {
                        result.addExceptRecord(IDUtils.toLong(split[1]), split[2], bizKey, ids);
                    } else {
                        result.addRecord(IDUtils.toLong(split[1]), split[2], bizKey, ids);
                    }
                });

                bizHandler = null;
            }
            // index picks, in each value item's membs array, the member that belongs to this set's
            // own dimension.
            int index = permSetItem.getIndex();
            // Assigned before the branch, so in the non-biz branch prePermSet is already the
            // current set and its dimension is read at its own index.
            prePermSet = permSetItem;
            if (permSetItem.isBiz()) {
                // Business members are recorded only for a positive bizId; with zero or a negative
                // id, biz sets add nothing.
                if (bizId > 0) {
                    for (DataPermTreeItem dataPermTreeItem : dataPermTreeItems) {
                        for (DataPermValueItem dataPermValueItem : dataPermTreeItem.getWrite()) {
                            if (bizHandler != null) {
                                // The buffer key is flag&groupSetId&valueKey, the layout that the
                                // flush above splits on & to rebuild each record.
                                bizHandler.beforeCollect("1&" + permSetItem.getItem().getGroupSetId() + "&" + dataPermValueItem.getKey(),
                                        dataPermValueItem.getMembs()[index]);
                            } else {
                                result.addRecord(permSetItem.getItem().getGroupSetId(), dataPermValueItem.getKey(), bizKey,
                                        Collections.singleton(dataPermValueItem.getMembs()[index].getMemId()));
                            }
                        }

                        for (DataPermValueItem dataPermValueItem : dataPermTreeItem.getExcept()) {
                            if (bizHandler != null) {

                                bizHandler.beforeCollect("0&" + permSetItem.getItem().getGroupSetId() + "&" + dataPermValueItem.getKey(),
                                        dataPermValueItem.getMembs()[index]);
                            } else {
                                result.addExceptRecord(permSetItem.getItem().getGroupSetId(), dataPermValueItem.getKey(), bizKey,
                                        Collections.singleton(dataPermValueItem.getMembs()[index].getMemId()));
                            }
                        }
                    }
                }
            } else {
                String dimNum = prePermSet.getItem().getDimNums()[prePermSet.getIndex()];
                // Each stored dimension member is expanded through the context's dimension handler
                // against this single-dimension item, so one member can stand for a collection of
                // member ids.
                SinglePermDimItem singlePermDimItem = authSet.hitSingleDim(dimNum);
                for (DataPermTreeItem dataPermTreeItem : dataPermTreeItems) {
                    for (DataPermValueItem dataPermValueItem : dataPermTreeItem.getWrite()) {
                        Collection<Long> collect = handler.collect(singlePermDimItem,
                                dataPermValueItem.getMembs()[permSetItem.getIndex()]);
                        result.addRecord(permSetItem.getItem().getGroupSetId(), dataPermValueItem.getKey(), dimNum, collect);
                    }
                    for (DataPermValueItem dataPermValueItem : dataPermTreeItem.getExcept()) {
                        Collection<Long> collect = handler.collect(singlePermDimItem,
                                dataPermValueItem.getMembs()[permSetItem.getIndex()]);
                        result.addExceptRecord(permSetItem.getItem().getGroupSetId(), dataPermValueItem.getKey(), dimNum, collect);
                    }
                }
            }

            // Returning false keeps hitDataPerm going through all matched sets.
            return false;
        });

        Map<Long, Map<String, DataPermRowResult<Long>>> allExceptRows = result.getAllExceptRows();
        allExceptRows.forEach((preGroupSetId, map) -> {
            map.forEach((k, row) -> {
                row.getRows().forEach((dimNum, ids) -> {
                    if (CollectionUtils.isNotEmpty(ids)) {
                        Collection<Long> longs = dimMemIds.get(k);
                        if (longs != null && ids.stream().anyMatch(e -> longs.contains(e))) {

                        }
                    }
                });
            });
        });
        return null;
    }
}
