/*
 * Works out the read-only-or-no-access set for one dimension. It starts from the requested
 * members, or from every member the handler lists for the dimension item when none are given, and
 * runs each matched setting's write entries through handlerRm. The returned collection is that
 * working set, not the cols set the helper also receives. Admins, and dimensions without a
 * matching setting, get an empty set.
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

public class ReadNoLogicHanlder extends WriteLogicHanlder {

    /**
     * read 不能包含write.
     *
     * @param _ctx
     * @param dimNum
     * @param membIds
     * @return
     */
    @Override
    public Collection<Long> getMemIds(IPermContext _ctx, String dimNum, Collection<Long> membIds) {

        if (_ctx.isAdmin()) {
            return Collections.emptySet();
        }

        List<MatchPermSetItem> matchDimItems = _ctx.getAuthSetCache().hitDim(dimNum);
        if (CollectionUtils.isEmpty(matchDimItems)) {
            return Collections.emptySet();
        }
        Collection<Long> cols = new HashSet<>(10);

        // Only the first matched setting's dimension item is used for all helper calls.
        SinglePermDimItem singleDimItem = (SinglePermDimItem) matchDimItems.get(0).getItem();

        IDimDataPermHandler handler = _ctx.getHandler();

        // A copy, because this set is handed to handlerRm and then returned; with a null input it
        // starts from the handler's member list for the item.
        Collection<Long> tempCols = membIds != null ? new HashSet<>(membIds) : handler.getMemeberIds(singleDimItem);

        DataPermCacheHelper.hitDataPerm(_ctx, matchDimItems, (permDimItem, dataPermTreeItems) -> {

            int indexof = permDimItem.getIndex();

            for (DataPermTreeItem dataPermTreeItem : dataPermTreeItems) {
                // Only write entries are passed; the tree items' read entries are not consulted.
                handlerRm(handler, dataPermTreeItem.getWrite(), singleDimItem, indexof, tempCols, cols);
            }
            return false;
        });

        return tempCols;
    }

    /**
     * read 不能包含write.
     *
     * @param _ctx
     * @param dimNum
     * @param memNumbers
     * @return
     */
    @Override
    public Collection<String> getMemNumbers(IPermContext _ctx, String dimNum, Collection<String> memNumbers) {

        if (_ctx.isAdmin()) {
            return Collections.emptySet();
        }

        List<MatchPermSetItem> matchDimItems = _ctx.getAuthSetCache().hitDim(dimNum);
        if (CollectionUtils.isEmpty(matchDimItems)) {
            return Collections.emptySet();
        }

        Collection<String> cols = new HashSet<>(10);

        SinglePermDimItem singleDimItem = (SinglePermDimItem) matchDimItems.get(0).getItem();

        IDimDataPermHandler handler = _ctx.getHandler();

        // When no numbers are given, the number variant starts from getMemeberNumber instead.
        Collection<String> tempCols = memNumbers != null ? new HashSet<>(memNumbers) : handler.getMemeberNumber(singleDimItem);

        DataPermCacheHelper.hitDataPerm(_ctx, matchDimItems, (permDimItem, dataPermTreeItems) -> {

            int indexof = permDimItem.getIndex();

            for (DataPermTreeItem dataPermTreeItem : dataPermTreeItems) {
                handlerNumRm(handler, dataPermTreeItem.getWrite(), singleDimItem, indexof, tempCols, cols);
            }
            // The callback returns false for each matched item.
            return false;
        });
        return tempCols;
    }
}
