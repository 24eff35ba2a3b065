/*
 * A singleton dimension permission service that sends member-id and member-number queries to the
 * handler DataPermDispatcher picks for the context, and builds a QFilter from the permitted ids.
 * The group-based methods and the map form of check return null or false here.
 */
package kd.epm.epbs.business.permission.data.service;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.data.context.IPermContext;
import kd.epm.epbs.business.permission.data.dis.DataPermDispatcher;
import kd.epm.epbs.common.cache.permset.bean.MemberPermItem;

public class DimPermService implements IDimPermService{

    public static final DimPermService INSTANCE = new DimPermService();

    private DimPermService(){
    }

    @Override
    public Collection<Long> getAllMembIds(IPermContext _ctx, String dimNum){
        // A null membIds asks for all permitted members rather than filtering a list.
        return getMembIds(_ctx, dimNum, null);
    }

    @Override
    public Collection<Long> getMembIds(IPermContext _ctx, String dimNum, Collection<Long> membIds){
        return DataPermDispatcher.dispatch(_ctx).getMemIds(_ctx, dimNum, membIds);
    }

    @Override
    @Deprecated
    public Collection<String> getMembNums(IPermContext _ctx, String dimNum, Collection<String> membNums){
        return DataPermDispatcher.dispatch(_ctx).getMemNumbers(_ctx, dimNum, membNums);
    }

    @Override
    @Deprecated
    public Collection<String> getAllMembNums(IPermContext _ctx, String dimNum){
        return getMembNums(_ctx, dimNum, null);
    }

    @Override
    public boolean check(IPermContext _ctx, String dimNum, Long membId){
        // True when filtering the single id keeps it.
        return !DataPermDispatcher.dispatch(_ctx).getMemIds(_ctx, dimNum, Collections.singleton(membId)).isEmpty();
    }

    public QFilter getQFitler(IPermContext _ctx, String dimNum, String fieldKey, Collection<Long> includeIds){
        Collection<Long> allMembIds = getAllMembIds(_ctx, dimNum);
        //为空说明全量
        if(allMembIds==null){
            // A null result means every member is permitted, so no filter is built.
            return null;
        }

        // includeIds is added into the collection returned by the handler. It must be non-null
        // here, since addAll iterates it. For example, permitted {1,2} with includeIds {5} gives
        // id in {1,2,5}.
        allMembIds.addAll(includeIds);
        return new QFilter(fieldKey, "in", allMembIds);
    }

    @Override
    public Collection<String> getPermControlDims(IPermContext _ctx) {
        // The dimensions come from the context's auth set cache.
        return _ctx.getAuthSetCache().getUsefulPermDim();
    }

    @Override
    public Collection<String> getRefDimGroupNums(IPermContext _ctx, String dimNum) {
        return null;
    }

    @Override
    public Collection<Long> getMemberIdsByGroup(IPermContext _ctx, String dimNum, Map<String, Collection<Long>> dim2Membs) {
        return null;
    }

    @Override
    public boolean check(IPermContext _ctx, Map<String, MemberPermItem> memberGroup) {
        return false;
    }
}
