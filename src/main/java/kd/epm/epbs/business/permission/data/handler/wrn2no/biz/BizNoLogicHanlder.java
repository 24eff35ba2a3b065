/*
 * Computes which business ids lie outside the user's read and write permissions, by first asking
 * BizReadWriteLogicHanlder for the ids inside them and then subtracting those. When no ids are
 * passed, the full member list from the business handler is the starting point. getResults filters
 * a given id set the same way, while letting exception ids through.
 */
package kd.epm.epbs.business.permission.data.handler.wrn2no.biz;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.permission.data.context.IBizPermContext;
import kd.epm.epbs.business.permission.data.helper.DataPermCacheHelper;
import kd.epm.epbs.common.cache.permset.bean.DataPermTreeItem;
import kd.epm.epbs.common.cache.permset.bean.MatchPermSetItem;

/**
 * <p> 计算方式: 校验成员是否在权限内
 *
 */
public class BizNoLogicHanlder extends BizReadWriteLogicHanlder {

    /**
     * <p> 计算方式
     * 1.取既不在读和写的数据.
     * 2.判断传入是否为空
     * 3.不为空,则校验成员有没在写或者读里.
     * 4.为空,则取所有业务数据,排除掉在读和写的数据
     *
     * @param ctx
     * @param bizIds
     */
    @Override
    public Collection<Long> getBizIds(IBizPermContext ctx, Collection<Long> bizIds) {
        // 首先计算出读写权限内的数据
        Collection<Long> readWrites = new BizReadWriteLogicHanlder().getBizIds(ctx, bizIds);
        // A null read/write result yields an empty set. An empty one means nothing is excluded, so
        // the input is returned as is, even when it is null.
        if (readWrites == null) {return Collections.emptySet();}
        if(readWrites.isEmpty()){return bizIds;}
        if(bizIds == null){
            // The set from getAllMemberIds is modified in place. Without a handler on the
            // context, a default one bound to it lists the members.
            bizIds = BizAllLogicHanlder.getHandler(ctx).getAllMemberIds();
            bizIds.removeAll(readWrites);
        }else{
            // A given collection is filtered into a new set, leaving the caller's collection
            // untouched.
            bizIds = bizIds.stream().filter(e->!readWrites.contains(e)).collect(Collectors.toSet());
        }
        return bizIds;
    }

    /**
     * <p> 管理员或未命中权限方案时返回空.
     * @param ctx
     * @param bizId
     * @param tarDimNum
     * @param dimMemId
     */
    @Override
    public Collection<String> getMemberIds(IBizPermContext ctx, Long bizId, String tarDimNum, Map<String, Collection<Long>> dimMemId) {
        // Every path of this method returns null.
        if(ctx.isAdmin()){
            return null;
        }

        // The scheme lookup covers the target dimension plus every dimension in dimMemId. The keys
        // are copied so the caller's key set is not changed.
        Set<String> dimNums = new HashSet<>(dimMemId.keySet());
        dimNums.add(tarDimNum);
        Collection<MatchPermSetItem> permDimItems = ctx.getAuthSetCache().hit(ctx.getBizNum(), dimNums);
        if(CollectionUtils.isEmpty(permDimItems)){
            return null;
        }
        DataPermCacheHelper.hitDataPerm(ctx,permDimItems,(e,treeItems) ->{
            for (DataPermTreeItem item : treeItems) {

            }
            return false;
        });
        return null;
    }

    /**
     * <p> 过滤出不在读写权限内或在例外权限内的bizIds,未传入bizIds则不支持
     *
     * @param bizIds
     * @param wrPerm
     * @param exceptPerms
     */
    @Override
    protected  Collection<Long> getResults(Collection<Long> bizIds, Collection<Long> wrPerm, Collection<Long> exceptPerms) {
        // An empty or null wrPerm leaves bizIds unchanged, including a null bizIds.
        if (CollectionUtils.isEmpty(wrPerm)) {
            return bizIds;
        }
        // Example: bizIds {1,2,3}, wrPerm {2,3} and exceptPerms {3} give {1,3}. A null bizIds
        // throws KDBizException instead.
        if(bizIds != null){
            // 保留不在wrPerm中的,或在例外权限中的.
            bizIds = bizIds.stream().filter(e -> !wrPerm.contains(e) || exceptPerms.contains(e)).collect(Collectors.toSet());
        }else{
            throw new KDBizException("no support for noperm.");// 暂不支持
        }
        return bizIds;
    }

}
