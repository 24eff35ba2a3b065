package kd.epm.epbs.business.permission.data.handler.wrn2no.biz;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.permission.data.context.IBizPermContext;

/**
 * <p> 计算方式: 校验成员是否在权限内
 *
 * 
 */
public class BizReadNoLogicHanlder extends BizWriteLogicHanlder {

    /**
     * <p> 计算方式
     * 1.取不在写的数据.
     * 2.判断传入是否为空
     * @param ctx
     * @param bizIds
     */
    @Override
    public Collection<Long> getBizIds(IBizPermContext ctx, Collection<Long> bizIds) {
        // 首先计算出写权限内的数据
        Collection<Long> writes = new BizWriteLogicHanlder().getBizIds(ctx, bizIds);
        // A null write result means nothing is accessible. An empty one returns bizIds unchanged,
        // null included.
        if (writes == null) {return Collections.emptySet();}
        if(writes.isEmpty()){return bizIds;}
        if(bizIds == null){
            // The set from getAllMemberIds is modified in place. Without a handler on the
            // context, a default one bound to it lists the members.
            bizIds = BizAllLogicHanlder.getHandler(ctx).getAllMemberIds();
            bizIds.removeAll(writes);
        }else{
            bizIds = bizIds.stream().filter(e->!writes.contains(e)).collect(Collectors.toSet());
        }
        return bizIds;
    }

    @Override
    public Collection<String> getMemberIds(IBizPermContext ctx, Long bizId, String tarDimNum, Map<String, Collection<Long>> dimMemId) {
        // Every path of this method returns null.
        if (ctx.isAdmin()) {
            return null;
        }
        return null;
    }

    /**
     * <p> 过滤出不在写权限内或在例外权限内的bizIds,未传入bizIds则不支持
     *
     * @param bizIds
     * @param wPerm
     * @param exceptPerms
     */
    @Override
    protected Collection<Long> getResults(Collection<Long> bizIds, Collection<Long> wPerm, Collection<Long> exceptPerms) {
        // Unlike the read-write variant, an empty wPerm yields null instead of bizIds. For
        // example, bizIds {1,2}, wPerm {1} and except {} give {2}.
        if (CollectionUtils.isEmpty(wPerm)) {
            return null;
        }
        if(bizIds != null){
            // 保留不在wPerm中的,或在例外权限中的.
            bizIds = bizIds.stream().filter(e -> !wPerm.contains(e) || exceptPerms.contains(e)).collect(Collectors.toSet());
        }else{
            // Null bizIds are rejected, because no full member list is consulted.
            throw new KDBizException("no support for noperm.");// 暂不支持
        }
        return bizIds;
    }

}
