/*
 * Checks cells of dimension members against the user's write and read permissions, loading
 * permission data lazily and keeping it for reuse across calls on one checker. init must run
 * first: it marks admins, or a filter that leaves no dimension to check, as having full
 * permission, and otherwise sets needCheckDims and authSet. pageCheck loads the matched schemes'
 * write and read members into singleResult for single dimensions, and into GroupValueKey groups in
 * muiltResult for combinations. getRes then grades the requested members. checkCell reuses the
 * loaded sets and calls pageCheck only when a requested dimension still needs loading.
 */
package kd.epm.epbs.business.permission.data.handler.wrn2no.biz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.permission.bean.PermCheckResult;
import kd.epm.epbs.business.permission.bean.PermStatus;
import kd.epm.epbs.business.permission.data.context.IBizPermContext;
import kd.epm.epbs.business.permission.data.context.IDimDataPermHandler;
import kd.epm.epbs.business.permission.data.handler.IBizGroupChecker;
import kd.epm.epbs.business.permission.data.helper.DataPermCacheHelper;
import kd.epm.epbs.common.cache.permset.AuthSetBeanCache;
import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;
import kd.epm.epbs.common.cache.permset.bean.DataPermTreeItem;
import kd.epm.epbs.common.cache.permset.bean.DataPermValueItem;
import kd.epm.epbs.common.cache.permset.bean.IPermCheckBean;
import kd.epm.epbs.common.cache.permset.bean.MatchPermSetItem;
import kd.epm.epbs.common.cache.permset.bean.SinglePermDimItem;
import kd.epm.epbs.common.enums.DataPermValEnum;
import kd.epm.epbs.common.util.CollectionUtils;

/**
 * <p> 成员分批次采取权限校验
 *
 */
public class BizGroupChecker<T extends IBizPermContext> implements IBizGroupChecker {

    protected static final Log log = LogFactory.getLog(BizGroupChecker.class);
    private boolean hasAllPerm;// 用于判断有无权限全开的或无权的
    private T ctx;
    private Long bizId;

    protected T getCtx(){
        return ctx;
    }

    /**
     * init must be called after construction; until then hasAllPerm is false and authSet and
     * needCheckDims are null.
     */
    public BizGroupChecker(Long bizId, T ctx) {
        this.bizId = bizId;
        this.ctx = ctx;
    }

    public boolean isHasAllPerm() {

        return hasAllPerm;
    }


    public void setBizId(Long bizId) {
        this.bizId = bizId;
    }
    /**
     * Set by init for non-admins, and null otherwise.
     */
    AuthSetBeanCache authSet;
    /**
     * 待校验的维度
     */
    Collection<String> needCheckDims;
    /**
     * 已加载权限的维度
     */
    Collection<String> loadedCheckDims = new HashSet<>(16);

    /**
     * 未包含权限方案的维度
     */
    Set<String> noCheckDims = new HashSet<>(16);

    /**
     * 多值校验结果
     */
    Map<String, List<GroupValueKey>> muiltResult = new HashMap<>(16);
    /**
     * 单值校验结果
     */
    Map<String, Set<Long>> singleResult = new HashMap<>(16);
    @Override
    public PermCheckResult pageCheck(Map<String, IPermCheckBean> dim2MemberIdMap) {
        // Full permission returns a WRITE result without loading anything.
        if (isHasAllPerm()) {
            return new PermCheckResult(DataPermValEnum.WRITE,true);
        }
        dim2MemberIdMap.keySet();
        IDimDataPermHandler handler = ctx.getHandler();
        // 判断有无在权限方案中
        List<MatchPermSetItem> hit = authSet.hit(null,dim2MemberIdMap.keySet());
        // Runs once per matched item, and the callback returns false in every branch.
        DataPermCacheHelper.hitDataPerm(ctx,hit,(item,treeItems) -> {
            // index is the column of the matched dimension inside the item's combination. The
            // single dimension item for that dimension supplies the tree used by handler.collect.
            int index = item.getIndex();
            String dimNum = item.getItem().getDimNums()[index];
            SinglePermDimItem singlePermDimItem = (SinglePermDimItem) authSet.singleDimMap.get(dimNum);
            String key   =   item.getItem().getDimCombKey();
            // Keys are the combination key plus '!' and the permission value, so the write and
            // read sets of one combination are stored apart in the same map.
            String writeDimNum = key + "!" + DataPermValEnum.WRITE.getVal();
            String readDimNum = key + "!" + DataPermValEnum.READ.getVal();
            if(item.getItem() instanceof SinglePermDimItem){
                // Each dimension is loaded at most once per checker, and only single-dimension
                // items mark a dimension as loaded.
                if(!loadedCheckDims.add(dimNum)){
                    return false;
                }
                Set<Long> write = singleResult.computeIfAbsent(writeDimNum,k->new HashSet<>(16));
                Set<Long> read = singleResult.computeIfAbsent(readDimNum,k->new HashSet<>(16));
                // 判断单维度是否重复
                if(!write.isEmpty() || !read.isEmpty()){ return false;}
                for (DataPermTreeItem treeItem : treeItems) {
                    for (DataPermValueItem dataPermValueItem : treeItem.getWrite()) {
                        for (DataPermMemItem memb : dataPermValueItem.getMembs()) {
                            // Every member of every write value item is expanded through
                            // handler.collect, so the set holds all members reachable from the
                            // granted nodes.
                            write.addAll(handler.collect(singlePermDimItem,memb));
                        }
                    }
                    for (DataPermValueItem dataPermValueItem : treeItem.getRead()) {
                        for (DataPermMemItem memb : dataPermValueItem.getMembs()) {
                            read.addAll(handler.collect(singlePermDimItem,memb));
                        }
                    }
                }
            }else{
                // Combination groups are built only when neither key exists yet. Otherwise the
                // existing write and read groups get the column at index filled in.
                Collection<GroupValueKey> write = muiltResult.get(writeDimNum);
                Collection<GroupValueKey> read = muiltResult.get(readDimNum);
                if(write == null && read == null) {
                    for (DataPermTreeItem treeItem : treeItems) {
                        for (DataPermValueItem dataPermValueItem : treeItem.getWrite()) {
                            for (DataPermMemItem memb : dataPermValueItem.getMembs()) {
                                // Each write or read member gets its own GroupValueKey sized to
                                // the number of dimensions in the combination, and only column
                                // index is filled now.
                                GroupValueKey groupValueKey = new GroupValueKey(memb, item.getItem().getDimNums().length);
                                muiltResult.computeIfAbsent(writeDimNum,k->new ArrayList<>(3)).add(groupValueKey);
                                groupValueKey.addCols(index, handler.collect(singlePermDimItem, memb));
                            }
                        }
                        for (DataPermValueItem dataPermValueItem : treeItem.getRead()) {
                            for (DataPermMemItem memb : dataPermValueItem.getMembs()) {
                                GroupValueKey groupValueKey = new GroupValueKey(memb, item.getItem().getDimNums().length);
                                muiltResult.computeIfAbsent(readDimNum,k->new ArrayList<>(3)).add(groupValueKey);
                                groupValueKey.addCols(index, handler.collect(singlePermDimItem, memb));
                            }
                        }
                    }
                }else{
                    // Arrays.asList accepts a null entry, and the null check skips a key that
                    // holds no groups.
                    for (Collection<GroupValueKey> groups : Arrays.asList(write, read)) {
                        if (groups != null) {
                            groups.forEach(e -> {
                                DataPermMemItem v =  e.getItem();
                                e.addCols(index,handler.collect(singlePermDimItem, v));
                            });
                        }
                    }
                }
            }
            return false;
        });
        return getRes(dim2MemberIdMap);
    }

    protected PermCheckResult getRes(Map<String, IPermCheckBean> dim2MemberIdMap) {
        // The result starts at WRITE and is raised by the statuses below.
        PermCheckResult permCheckResult = new PermCheckResult(DataPermValEnum.WRITE);
        Set<Map.Entry<String, IPermCheckBean>> entries = dim2MemberIdMap.entrySet();
        List<PermStatus> statuses = new ArrayList<>(dim2MemberIdMap.size());
        // Only dimensions in needCheckDims are graded, so any other dimension adds no status and
        // never changes the result.
        for (Map.Entry<String, IPermCheckBean> entry : entries) {
            // 等于读或更改.应判断该方案下是否存在读或写权限.
            if(needCheckDims.contains(entry.getKey())){
                //修改权限校验
                Set<Long> ws = singleResult.get(entry.getKey() + "!" + DataPermValEnum.WRITE.getVal());
                // A permId in the write set means full access and adds no status. Otherwise the
                // read set decides between READ and NOT_PERM.
                if(CollectionUtils.isNotEmpty(ws) && ws.contains(entry.getValue().getPermId())){
                    continue;
                }else{
                    //查看权限校验
                    Set<Long> rs = singleResult.get(entry.getKey() + "!" + DataPermValEnum.READ.getVal());
                    if(CollectionUtils.isNotEmpty(rs) && rs.contains(entry.getValue().getPermId())){
                        statuses.add(new PermStatus(entry.getKey(), entry.getValue(), DataPermValEnum.READ));
                    }else{
                        statuses.add(new PermStatus(entry.getKey(), entry.getValue(), DataPermValEnum.NOT_PERM));
                    }
                }
            }
        }
        permCheckResult.setPermStatuses(statuses);
        // The final value is the largest getVal() among the statuses, or WRITE when none exceeds
        // it. Only singleResult is consulted here.
        statuses.forEach(e -> {
            if(permCheckResult.getPermValEnum().getVal() < e.getPermVal().getVal()){
                permCheckResult.setPermValEnum(e.getPermVal());
            }
        });
        return permCheckResult;
    }

    /**
     * <p> 传予的维度值条件.
     * @param dims
     */
    public void init(Collection<String> dims) {
        if(ctx.isAdmin()){
            hasAllPerm = true;
        }else{
            authSet = ctx.getAuthSetCache();
            // 待加载权限的维度.
            if(CollectionUtils.isEmpty(dims)){
                // With no filter, every dimension the permission cache lists as useful must be
                // checked. A filter keeps only those that are also in dims.
                needCheckDims = new HashSet<>(authSet.getUsefulPermDim());
            }else{
                needCheckDims = authSet.getUsefulPermDim().stream().filter(e -> dims.contains(e)).collect(Collectors.toSet());
            }
            // Having nothing to check is treated as full permission.
            hasAllPerm = needCheckDims.isEmpty();
        }
    }



    @Override
    public PermCheckResult checkCell(Map<String, IPermCheckBean> dim2MemberIdMap) {
        if (isHasAllPerm()) {
            return new PermCheckResult(DataPermValEnum.WRITE,true);
        }
        // 判断待校验的维度是否存在未加载的权限校验
        if(needCheckDims.size() > loadedCheckDims.size()){
            for (String dim : dim2MemberIdMap.keySet()) {
                if(needCheckDims.contains(dim)){
                    if(!loadedCheckDims.contains(dim)){
                        return pageCheck(dim2MemberIdMap);
                    }
                }
            }
        }
        // Everything needed is already loaded, so grading uses the cached sets without reading the
        // permission cache again.
        return getRes(dim2MemberIdMap);
    }
    /**
     * <p> This will get the keyval -> result.
     */
    class GroupValueKey {
        /**
         * This will be the value & dim.
         */
        private DataPermMemItem item;
        /**
         * One slot per dimension of the combination, filled by addCols; slots not yet filled stay
         * null.
         */
        private Collection<Long>[] values;

        public GroupValueKey( DataPermMemItem item,int index) {
            this.item = item;
            // The second constructor argument is the array length, not a position.
            values = new Collection[index];
        }

        public DataPermMemItem getItem() {
            return item;
        }

        public void addCols(int idx,Collection<Long> vals){
            values[idx] = vals;
        }

        public Collection<Long>[] getValues() {
            return values;
        }
    }

}
