/*
 * A singleton business-record permission service that picks a logic handler by the context's data
 * permission type and keeps its answer in ThreadCache. getBizRecords and getCustomResult build a
 * new handler on each cache miss. The first returns filtered biz ids, the second whatever custom
 * result the handler gives, and getRecords always uses BizAllLogicHanlder. The per-member and cell
 * lookups return null here.
 */
package kd.epm.epbs.business.permission.data.service;

import java.util.Collection;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.epm.epbs.business.permission.bean.BizPermResult;
import kd.epm.epbs.business.permission.data.context.IBizPermContext;
import kd.epm.epbs.business.permission.data.handler.BizManagerLogicHandler;
import kd.epm.epbs.business.permission.data.handler.DataPermResult;
import kd.epm.epbs.business.permission.data.handler.wrn2no.biz.BizAllLogicHanlder;
import kd.epm.epbs.business.permission.data.handler.wrn2no.biz.BizNoLogicHanlder;
import kd.epm.epbs.business.permission.data.handler.wrn2no.biz.BizOnlyReadLogicHanlder;
import kd.epm.epbs.business.permission.data.handler.wrn2no.biz.BizReadNoLogicHanlder;
import kd.epm.epbs.business.permission.data.handler.wrn2no.biz.BizReadWriteLogicHanlder;
import kd.epm.epbs.business.permission.data.handler.wrn2no.biz.BizWriteLogicHanlder;
import kd.epm.epbs.common.cache.permset.bean.MemberPermItem;

/**
 * 业务单据权限服务
 */

public class BizDataPermService implements IBizRecordPermService{

    /**
     * The shared instance; the constructor is private, so callers go through INSTANCE.
     */
    public static final BizDataPermService INSTANCE = new BizDataPermService();

    private BizDataPermService(){
    }

    @Override
    public Collection<Long> getAllBizRecords(IBizPermContext ctx) {
        // Passes a null id collection to ask for all records instead of filtering a given list.
        return getBizRecords(ctx, null);
    }

    @Override
    public Collection<Long> getMemberIds(IBizPermContext ctx, Long bizId, String dimNum) {
        return null;
    }

    @Override
    public Collection<Long> getMemberIds(IBizPermContext ctx, Long bizId, String dimNum, Map<String, MemberPermItem> dim2MemberIdMap) {
        return null;
    }

    @Override
    public Collection<Long> getBizRecords(IBizPermContext ctx, Collection<Long> bizIds) {
        // The cache key is the context text plus the id-list text, which is empty when ids are
        // null. A filtered call and an all-records call on the same context therefore get separate
        // entries.
        return (Collection<Long>)ThreadCache.get(ctx.toString() + (bizIds == null?"":bizIds.toString()), () -> {
            switch(ctx.getDataPermType()) {
            case READ_WRITE:
                return (new BizReadWriteLogicHanlder()).getBizIds(ctx, bizIds);
            case WRITE:
                return (new BizWriteLogicHanlder()).getBizIds(ctx, bizIds);
            case MANAGE:
                return (new BizManagerLogicHandler()).getBizIds(ctx, bizIds);
            case ONLY_READ:
                return (new BizOnlyReadLogicHanlder()).getBizIds(ctx, bizIds);
            case NO:
                return (new BizNoLogicHanlder()).getBizIds(ctx, bizIds);
            case READ_NO:
                return (new BizReadNoLogicHanlder()).getBizIds(ctx, bizIds);
            }
            // Types without a case here, such as GIVE, give null.
            return null;
        });
    }

    public Object getCustomResult(IBizPermContext _ctx,Object val){
        // The customResult: prefix keeps these entries apart from getBizRecords keys built from
        // the same context.
        return ThreadCache.get("customResult:"+_ctx.toString()+(val==null?"":val.toString()),
                ()->{
                    switch (_ctx.getDataPermType()) {
                        case READ_WRITE:
                            return new BizReadWriteLogicHanlder().getCustomResult(_ctx, val);
                        case WRITE:
                            return new BizWriteLogicHanlder().getCustomResult(_ctx, val);
                        case MANAGE:
                            return new BizManagerLogicHandler().getCustomResult(_ctx, val);
                        case ONLY_READ:
                            return new BizOnlyReadLogicHanlder().getCustomResult(_ctx, val);
                        case NO:
                            return new BizNoLogicHanlder().getCustomResult(_ctx, val);
                        case READ_NO:
                            return new BizReadNoLogicHanlder().getCustomResult(_ctx, val);
                        // GIVE yields null, and any type not listed falls through to
                        // BizAllLogicHanlder, which receives val as given.
                        case GIVE:
                            return null;
                    }
                    return new BizAllLogicHanlder().getBizRecords(_ctx, val);
                });
    }

    @Override
    public DataPermResult<Long> checkCell(IBizPermContext _ctx, Long bizId, Map<String, MemberPermItem> dim2MemberIdMap) {
        return null;
    }

    public BizPermResult getRecords(IBizPermContext _ctx, Collection<Long> targetVal){
        return new BizAllLogicHanlder().getBizRecords(_ctx,targetVal);
    }
}
