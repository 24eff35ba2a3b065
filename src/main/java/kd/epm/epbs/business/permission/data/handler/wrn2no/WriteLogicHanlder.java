/*
 * Narrows the members of one tree dimension to those that the write entries of the user's matched
 * permission schemes reach, working on member ids in getMemIds and on member numbers in
 * getMemNumbers. Admins, and dimensions that no scheme covers, get their input back unchanged.
 * Otherwise the input is copied into a working set, and for each matched item
 * DataPermCacheHelper.hitDataPerm hands its tree items to a callback that passes every write value
 * item to handler or handlerNum. Those helpers move hits from the working set into the result, so
 * a null input means every writable member is collected. handlerRm and handlerNumRm instead keep
 * the collected members that were not requested.
 */
package kd.epm.epbs.business.permission.data.handler.wrn2no;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.permission.data.context.IDimDataPermHandler;
import kd.epm.epbs.business.permission.data.context.IPermContext;
import kd.epm.epbs.business.permission.data.handler.IPermLogicHandler;
import kd.epm.epbs.business.permission.data.helper.DataPermCacheHelper;
import kd.epm.epbs.common.cache.permset.bean.DataPermTreeItem;
import kd.epm.epbs.common.cache.permset.bean.DataPermValueItem;
import kd.epm.epbs.common.cache.permset.bean.MatchPermSetItem;
import kd.epm.epbs.common.cache.permset.bean.SinglePermDimItem;

/**
 * <p> 树型维度 Write2No处理基类
 *
 */
public class WriteLogicHanlder implements IPermLogicHandler {

    /**
     * <p>  取交集
     */
    @Override
    public Collection<Long> getMemIds(IPermContext ctx, String dimNum, Collection<Long> membIds) {
        // Admins bypass filtering, and the caller's collection is returned as is, including null.
        if (ctx.isAdmin()) {
            return membIds;
        }
        // 判断是否调用不是任何权限方案里的维度.
        List<MatchPermSetItem> matchDimItems = ctx.getAuthSetCache().hitDim(dimNum);
        if (CollectionUtils.isEmpty(matchDimItems)) {// 既不是无权,也不属于读与写.直接取传参.
            return membIds;
        }
        // cols is the result and tempCols is a private copy that handler drains, so the caller's
        // collection is not modified by this method. A null input stays null, which tells handler
        // to collect every writable member.
        Collection<Long> cols = new HashSet<>(10);
        Collection<Long> tempCols = membIds != null ? new HashSet<>(membIds) : null;
        // 由于操作的包括权限方案,而权限方案内的维度值组合只有当维度为值时才会是单个值.
        SinglePermDimItem singleDimItem = (SinglePermDimItem) matchDimItems.get(0).getItem();// 实际是单个值
        IDimDataPermHandler handler = ctx.getHandler();

        DataPermCacheHelper.hitDataPerm(ctx,matchDimItems,(permDimItem,dataPermTreeItems) -> {
            // indexof is the column of this dimension inside the matched item's value
            // combinations, and each write value item is read at that column.
            int indexof = permDimItem.getIndex();
            for (DataPermTreeItem dataPermTreeItem : dataPermTreeItems) {
                // A true from handler means the working set was found empty, and that true is
                // returned to hitDataPerm.
                if(handler(handler, dataPermTreeItem.getWrite(), singleDimItem, indexof, tempCols, cols)){
                    return true;
                }
            }
            return false;
        });

        return cols;
    }
    /**
     * Expands each value item's member at column indexof through handler.collect and merges the
     * result into cols. With membIds null, every collected id is added. Otherwise matched ids are
     * moved: membIds {1,2,3} and collected {2,5} give cols {2} and membIds {1,3}. Because hits are
     * removed, later value items only test what is still unmatched. It returns true once membIds
     * is found empty before a non-empty collect, and false when the items run out.
     */
    protected boolean handler(IDimDataPermHandler handler, DataPermValueItem[] dataPermValueItems, SinglePermDimItem singleDimItem, int indexof, Collection<Long> membIds, Collection<Long> cols) {
        for (DataPermValueItem dataPermValueItem : dataPermValueItems) {// 寻找包含父节点后的该维度属性
            Collection<Long> collect = handler.collect(singleDimItem, dataPermValueItem.getMembs()[indexof]);// 实际还是单节点
            if(CollectionUtils.isNotEmpty(collect)){
                if(membIds == null){//第一条数据,直接拉全层级
                    cols.addAll(collect);
                }else{
                    if(membIds.isEmpty()){//已经没有之前的数据了,直接结束. true
                        return true;
                    }else{
                        for (Long membid : collect) {
                            if(membIds.remove(membid)){
                                cols.add(membid);
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
    /**
     * Same merge as handler, on member numbers from collectNums instead of ids.
     */
    protected boolean handlerNum(IDimDataPermHandler handler, DataPermValueItem[] dataPermValueItems, SinglePermDimItem singleDimItem, int indexof, Collection<String> membIds, Collection<String> cols) {
        for (DataPermValueItem dataPermValueItem : dataPermValueItems) {// 寻找包含父节点后的该维度属性
            Collection<String> collect = handler.collectNums(singleDimItem, dataPermValueItem.getMembs()[indexof]);// 实际还是单节点
            if(CollectionUtils.isNotEmpty(collect)){
                if(membIds == null){//第一条数据,直接拉全层级
                    cols.addAll(collect);
                }else{
                    if(membIds.isEmpty()){//已经没有之前的数据了,直接结束. true
                        return true;
                    }else{
                        for (String membid : collect) {
                            if(membIds.remove(membid)){
                                cols.add(membid);
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
    /**
     * Works the opposite way to handler: it keeps collected ids that were not requested. membIds
     * {1,2} and collected {2,5} give cols {5} and membIds {1}. Once membIds is empty, every
     * collected id is added. It never stops early and returns nothing.
     */
    protected void handlerRm(IDimDataPermHandler handler, DataPermValueItem[] dataPermValueItems, SinglePermDimItem singleDimItem, int indexof, Collection<Long> membIds, Collection<Long> cols) {
        for (DataPermValueItem dataPermValueItem : dataPermValueItems) {// 寻找包含父节点后的该维度属性
            Collection<Long> collect = handler.collect(singleDimItem, dataPermValueItem.getMembs()[indexof]);// 实际还是单节点
            if(CollectionUtils.isNotEmpty(collect)){
                if(membIds == null){//第一条数据,直接拉全层级
                    cols.addAll(collect);
                }else{
                    if(membIds.isEmpty()){//已经没有之前的数据了,直接全部加入.
                        cols.addAll(collect);
                    }else{
                        for (Long membid : collect) {
                            if(!membIds.remove(membid)){
                                cols.add(membid);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Number-based form of handlerRm, using collectNums.
     */
    protected void handlerNumRm(IDimDataPermHandler handler, DataPermValueItem[] dataPermValueItems, SinglePermDimItem singleDimItem, int indexof, Collection<String> membIds, Collection<String> cols) {
        for (DataPermValueItem dataPermValueItem : dataPermValueItems) {// 寻找包含父节点后的该维度属性
            Collection<String> collect = handler.collectNums(singleDimItem, dataPermValueItem.getMembs()[indexof]);// 实际还是单节点
            if(CollectionUtils.isNotEmpty(collect)){
                if(membIds == null){//第一条数据,直接拉全层级
                    cols.addAll(collect);
                }else{
                    if(membIds.isEmpty()){//已经没有之前的数据了,直接全部加入.
                        cols.addAll(collect);
                    }else{
                        for (String membid : collect) {
                            if(!membIds.remove(membid)){
                                cols.add(membid);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * <p> 取交集
     *
     */
    @Override
    public Collection<String> getMemNumbers(IPermContext ctx, String dimNum, Collection<String> memNumbers) {
        // Same flow as getMemIds, on member numbers: the copy in tempCols is drained by handlerNum
        // and cols is returned.
        if (ctx.isAdmin()) {
            return memNumbers;
        }
        // 判断是否调用不是任何权限方案里的维度.
        List<MatchPermSetItem> matchDimItems = ctx.getAuthSetCache().hitDim(dimNum);
        if (CollectionUtils.isEmpty(matchDimItems)) {// 既不是无权,也不属于读与写.直接取传参.
            return memNumbers;
        }
        Collection<String> cols = new HashSet<>(10);
        Collection<String> tempCols = memNumbers != null ? new HashSet<>(memNumbers) : null;

        // 由于操作的包括权限方案,而权限方案内的维度值组合只有当维度为值时才会是单个值.
        SinglePermDimItem singleDimItem = (SinglePermDimItem) matchDimItems.get(0).getItem();// 实际是单个值
        IDimDataPermHandler handler = ctx.getHandler();
        DataPermCacheHelper.hitDataPerm(ctx,matchDimItems,(permDimItem,dataPermTreeItems) -> {
            int indexof = permDimItem.getIndex();
            for (DataPermTreeItem dataPermTreeItem : dataPermTreeItems) {
                if(handlerNum(handler, dataPermTreeItem.getWrite(), singleDimItem, indexof, tempCols, cols)){
                    return true;
                }
            }
            return false;
        });
        return cols;
    }
}
