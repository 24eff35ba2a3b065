/*
 * Narrows business ids or a custom result to what the user manages on a business object. Admins
 * and users with no matching admin setting get the input back unchanged. A matching setting is
 * walked through DataPermCacheHelper, with each manager entry's first member passed to a consumer.
 * That consumer either feeds the context's business handler, whose collected result is returned,
 * or builds a plain id set that is intersected with the input.
 */
package kd.epm.epbs.business.permission.data.handler;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.epm.epbs.business.permission.bean.PermCollectionResult;
import kd.epm.epbs.business.permission.data.context.IBizDataPermHandler;
import kd.epm.epbs.business.permission.data.context.IBizPermContext;
import kd.epm.epbs.business.permission.data.context.IDataPermHandler;
import kd.epm.epbs.business.permission.data.helper.DataPermCacheHelper;
import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;
import kd.epm.epbs.common.cache.permset.bean.DataPermTreeItem;
import kd.epm.epbs.common.cache.permset.bean.DataPermValueItem;
import kd.epm.epbs.common.cache.permset.bean.MatchPermSetItem;

/**
 * !该处理器仅用于处理业务模型的管理员权限.
 */
public class BizManagerLogicHandler implements IBizPermLogicHandler {

    /**
     * Passed to hitAdmin and afterCollect; false when the no-argument constructor is used.
     */
    private boolean isDim;

    public BizManagerLogicHandler() {

    }

    public BizManagerLogicHandler(boolean isDim) {
        this.isDim = isDim;
    }

    @Override
    public Collection<Long> getBizIds(IBizPermContext _ctx, Collection<Long> bizIds) {

        if (_ctx.isAdmin()) {
            return bizIds;
        }

        MatchPermSetItem matchDimItem = _ctx.getAuthSetCache().hitAdmin(_ctx.getBizNum(), isDim);
        if (matchDimItem == null) {
            return bizIds;
        }

        Collection<Long> newIds = getBizIds(_ctx, matchDimItem);
        // A null input means unfiltered, so the managed ids are returned as they stand.
        if (bizIds == null) {
            return newIds;
        }
        // Intersection: input {10, 20, 30} with managed {20, 40} gives {20}.
        return bizIds.stream().filter(e -> newIds.contains(e)).collect(Collectors.toSet());
    }

    protected Collection<Long> getBizIds(IBizPermContext _ctx, MatchPermSetItem matchDimItem) {

        // The map from afterCollect is looked up under this key, the permission type's value as
        // text; a missing key gives an empty set, so every id is filtered out.
        String key = _ctx.getDataPermType().getVal() + "";

        IBizDataPermHandler bizHandler = _ctx.getBizHandler();
        if (bizHandler != null) {
            handler(_ctx, matchDimItem, memItem -> bizHandler.beforeCollect(key, memItem));

            Map<String, Collection<Long>> map = bizHandler.afterCollect(isDim);

            return map.getOrDefault(key, Collections.emptySet());
        } else {
            Collection<Long> newIds = new HashSet<>(16);
            handler(_ctx, matchDimItem, memItem -> newIds.add(memItem.getMemId()));

            return newIds;
        }
    }

    @Override
    public Object getCustomResult(IBizPermContext _ctx, Object targetVal) {

        IDataPermHandler bizHandler = _ctx.getBizHandler();

        if (_ctx.isAdmin()) {
            // Admin path: the target value is passed through untouched with the flag set to true.
            return bizHandler == null ?
                    new PermCollectionResult(true, (Collection) targetVal) :
                    bizHandler.afterCustomCollect(true, targetVal);
        }

        // 单维度配置.
        MatchPermSetItem matchDimItem = _ctx.getAuthSetCache().hitAdmin(_ctx.getBizNum(), isDim);
        if (matchDimItem == null) {
            return bizHandler == null ?
                    new PermCollectionResult(true, (Collection) targetVal) :
                    bizHandler.afterCustomCollect(true, targetVal);
        }

        // 命中管理权限
        String key = _ctx.getDataPermType().getVal() + "";
        if (bizHandler != null) {
            // 自定义
            handler(_ctx,
                    matchDimItem,
                    dataPermMemItem -> bizHandler.beforeCollect(key, dataPermMemItem));

            // Passes false here, against true on the admin and no-setting paths.
            return bizHandler.afterCustomCollect(false, targetVal);
        } else {

            Collection<Long> newIds = new HashSet<>(16);
            handler(_ctx, matchDimItem, memItem -> {
                newIds.add(memItem.getMemId());
            });

            // With no target to narrow, all managed ids are returned.
            if (targetVal == null) {
                return new PermCollectionResult(newIds);
            } else {
                return new PermCollectionResult((Collection) ((Collection) targetVal).stream().filter(e -> newIds.contains(e)).collect(Collectors.toSet()));
            }
        }
    }

    protected void handler(IBizPermContext _ctx, MatchPermSetItem matchDimItem, Consumer<DataPermMemItem> consumer) {
        // Only the one matched item is checked; the callback returns false after it.
        DataPermCacheHelper.hitDataPerm(_ctx, Collections.singleton(matchDimItem), (item, treeItems) -> {
            for (DataPermTreeItem treeItem : treeItems) {

                for (DataPermValueItem dataPermValueItem : treeItem.getManager()) {
                    // Only the first member of each manager value item reaches the consumer.
                    consumer.accept(dataPermValueItem.getMembs()[0]);
                }
            }
            return false;
        });
    }
}
