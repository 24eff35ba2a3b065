/*
 * Finds the members the user may read but not write on one dimension. During DataPermCacheHelper's
 * walk over the matched settings, each tree item's read entries go through handler into a read
 * set, and its write entries go through handlerRm into a write set. The write set is then taken
 * out of the read set. getMemNumbers repeats the same steps on member numbers.
 */
package kd.epm.epbs.business.permission.data.handler.wrn2no;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.permission.data.context.IDimDataPermHandler;
import kd.epm.epbs.business.permission.data.context.IPermContext;
import kd.epm.epbs.business.permission.data.helper.DataPermCacheHelper;
import kd.epm.epbs.common.cache.permset.bean.DataPermTreeItem;
import kd.epm.epbs.common.cache.permset.bean.MatchPermSetItem;
import kd.epm.epbs.common.cache.permset.bean.SinglePermDimItem;

public class OnlyReadLogicHanlder extends WriteLogicHanlder {

    @Override
    public Collection<Long> getMemIds(IPermContext _ctx, String dimNum,
        Collection<Long> membIds) {

        // An admin, who may write everything, has nothing read-only.
        if (_ctx.isAdmin()) {
            return Collections.emptySet();
        }
        List<MatchPermSetItem> matchDimItems = _ctx.getAuthSetCache().hitDim(dimNum);
        // With no permission setting on the dimension, nothing is read-only.
        if (CollectionUtils.isEmpty(matchDimItems)) {
            return Collections.emptySet();
        }
        Collection<Long> readCols = new HashSet<>(10);
        Collection<Long> writeCols = new HashSet<>(10);

        // Works on a copy, so the caller's collection is never passed to the helpers. A null input
        // stays null, so every read and write member is collected.
        Collection<Long> tempCols =
            membIds != null ? new HashSet<>(membIds) : null;
        SinglePermDimItem singleDimItem =
            (SinglePermDimItem) matchDimItems.get(0).getItem();

        IDimDataPermHandler handler = _ctx.getHandler();

        DataPermCacheHelper.hitDataPerm(_ctx, matchDimItems, (permDimItem, dataPermTreeItems) -> {

            // The matched item's index, passed to each helper call.
            int indexof = permDimItem.getIndex();

            for (DataPermTreeItem dataPermTreeItem : dataPermTreeItems) {
                // The read pass finishes over all tree items before the write pass starts.
                handler(handler, dataPermTreeItem.getRead(), singleDimItem, indexof, tempCols, readCols);
            }

            for (DataPermTreeItem dataPermTreeItem : dataPermTreeItems) {
                handlerRm(handler, dataPermTreeItem.getWrite(), singleDimItem, indexof, tempCols, writeCols);
            }

            // The callback returns false for every matched item.
            return false;
        });

        // Example: read {1, 2, 3} and write {2} leave {1, 3}.
        readCols.removeAll(writeCols);

        return readCols;
    }

    @Override
    public Collection<String> getMemNumbers(IPermContext _ctx, String dimNum,
        Collection<String> memNumbers) {
        // Same steps as getMemIds, on member numbers.
        if (_ctx.isAdmin()) {
            return Collections.emptySet();
        }
        List<MatchPermSetItem> matchDimItems = _ctx.getAuthSetCache().hitDim(dimNum);
        if (CollectionUtils.isEmpty(matchDimItems)) {
            return Collections.emptySet();
        }
        Collection<String> readCols = new HashSet<>(10);
        Collection<String> writeCols = new HashSet<>(10);

        // Copied like the id variant; a null input stays null.
        Collection<String> tempCols =
            memNumbers != null ? new HashSet<>(memNumbers) : null;
        SinglePermDimItem singleDimItem =
            (SinglePermDimItem) matchDimItems.get(0).getItem();

        IDimDataPermHandler handler = _ctx.getHandler();

        DataPermCacheHelper.hitDataPerm(_ctx, matchDimItems, (permDimItem, dataPermTreeItems) -> {

            int indexof = permDimItem.getIndex();

            for (DataPermTreeItem dataPermTreeItem : dataPermTreeItems) {
                handlerNum(handler, dataPermTreeItem.getRead(), singleDimItem, indexof, tempCols, readCols);
            }

            for (DataPermTreeItem dataPermTreeItem : dataPermTreeItems) {
                handlerNumRm(handler, dataPermTreeItem.getWrite(), singleDimItem, indexof, tempCols, writeCols);
            }

            return false;
        });

        // Writable members drop out, e.g. read {A, B} and write {B} leave {A}.
        readCols.removeAll(writeCols);

        return readCols;
    }
}
