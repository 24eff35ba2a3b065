/*
 * Collects the members a user may read or write on one dimension: each tree item's write entries,
 * and then its read entries, go through handler into one result set. Admins, and dimensions with
 * no matching setting, get the input back as is, null included. Otherwise a new set is returned,
 * so the result is never null once a setting matches. getMemNumbers repeats the steps on member
 * numbers.
 */
package kd.epm.epbs.business.permission.data.handler.wrn2no;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.permission.data.context.IDimDataPermHandler;
import kd.epm.epbs.business.permission.data.context.IPermContext;
import kd.epm.epbs.business.permission.data.helper.DataPermCacheHelper;
import kd.epm.epbs.common.cache.permset.bean.DataPermTreeItem;
import kd.epm.epbs.common.cache.permset.bean.MatchPermSetItem;
import kd.epm.epbs.common.cache.permset.bean.SinglePermDimItem;

public class ReadWriteLogicHanlder extends WriteLogicHanlder {

    @Override
    public Collection<Long> getMemIds(IPermContext _ctx, String dimNum,
            Collection<Long> membIds) {

        if (_ctx.isAdmin()) {
            // Returned as given, so a null input stays null here.
            return membIds;
        }

        List<MatchPermSetItem> matchDimItems = _ctx.getAuthSetCache().hitDim(dimNum);
        if (CollectionUtils.isEmpty(matchDimItems)) {
            return membIds;
        }
        Collection<Long> cols = new HashSet<>(10);

        // Copied so the helpers never get the caller's collection; a null input is passed on as
        // null.
        Collection<Long> tempCols = membIds != null ? new HashSet<>(membIds) : null;

        // Only the first matched setting's dimension item is used.
        SinglePermDimItem singleDimItem = (SinglePermDimItem) matchDimItems.get(0).getItem();

        IDimDataPermHandler handler = _ctx.getHandler();

        DataPermCacheHelper.hitDataPerm(_ctx, matchDimItems, (permDimItem, dataPermTreeItems) -> {

            int indexof = permDimItem.getIndex();

            for (DataPermTreeItem dataPermTreeItem : dataPermTreeItems) {

                // Write entries come before read entries of the same tree item; as soon as a
                // helper call returns true, the callback returns true without handling the rest.
                if (handler(handler, dataPermTreeItem.getWrite(), singleDimItem, indexof, tempCols, cols)) {
                    return true;
                }

                if (handler(handler, dataPermTreeItem.getRead(), singleDimItem, indexof, tempCols, cols)) {
                    return true;
                }
            }
            // Reached when every helper call for this item reported false.
            return false;
        });
        return cols;
    }

    @Override
    public Collection<String> getMemNumbers(IPermContext _ctx, String dimNum, Collection<String> memNumbers) {

        if (_ctx.isAdmin()) {
            return memNumbers;
        }

        List<MatchPermSetItem> matchDimItems = _ctx.getAuthSetCache().hitDim(dimNum);
        if (CollectionUtils.isEmpty(matchDimItems)) {
            return memNumbers;
        }
        Collection<String> cols = new HashSet<>(10);

        // Same copy rule as the id variant.
        Collection<String> tempCols = memNumbers != null ? new HashSet<>(memNumbers) : null;

        SinglePermDimItem singleDimItem = (SinglePermDimItem) matchDimItems.get(0).getItem();

        IDimDataPermHandler handler = _ctx.getHandler();

        DataPermCacheHelper.hitDataPerm(_ctx, matchDimItems, (permDimItem, dataPermTreeItems) -> {

            int indexof = permDimItem.getIndex();

            for (DataPermTreeItem dataPermTreeItem : dataPermTreeItems) {

                // Same write-then-read order and early true return as the id variant.
                if (handlerNum(handler, dataPermTreeItem.getWrite(), singleDimItem, indexof, tempCols, cols)) {
                    return true;
                }

                if (handlerNum(handler, dataPermTreeItem.getRead(), singleDimItem, indexof, tempCols, cols)) {
                    return true;
                }
            }

            return false;
        });

        return cols;
    }
}
