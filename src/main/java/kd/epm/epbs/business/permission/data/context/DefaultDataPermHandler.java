/*
 * Resolves dimension permission items into member ids or numbers, using the member and property
 * caches for the context's model and the item's dimension. Each resolved member is expanded: the
 * share members returned by the cache are added, then the base member, which for a share member is
 * the member it refers to. Each addition is filtered by view, where a context view id of 0 keeps
 * every member and any other value keeps only members of that view. Results are HashSets, so a
 * member reached through several paths appears once. setContext must be called first, since every
 * method reads _ctx.
 */
package kd.epm.epbs.business.permission.data.context;

import java.util.Collection;
import java.util.HashSet;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;
import kd.epm.epbs.common.cache.permset.bean.SinglePermDimItem;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsPropCache;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;

public class DefaultDataPermHandler implements IDimDataPermHandler<PermContext> {

    private PermContext _ctx;

    @Override
    public void setContext(PermContext _ctx) {
        this._ctx = _ctx;
    }

    protected void getShare2Base(Collection<Long> res, EpbsMemberCache epbsMemberCache, MemberBean memb) {
        // For a share member S that refers to base member B, the result holds the members
        // getShareMembers(S) returns, plus B; S itself is added only if that call returns it.
        if (memb.isShare()) {
            // 1. 新增所有的共享成员
            epbsMemberCache.getShareMembers(memb).forEach(a -> addMemberId(res, a));
            // 2. 新增共享基础成员ID
            addMemberId(res, epbsMemberCache.getMember(memb.getRefMemberId()));
        } else {
            // 1. 新增共享成员ID
            epbsMemberCache.getShareMembers(memb).forEach(a -> addMemberId(res, a));
            // 2.新增基础成员ID
            addMemberId(res, memb);
        }
    }

    protected void getShare2BaseNum(Collection<String> res, EpbsMemberCache epbsMemberCache, MemberBean memb) {
        if (memb.isShare()) {
            // 1. 新增所有的共享成员
            epbsMemberCache.getShareMembers(memb).forEach(a -> addMemberNum(res, a));
            // 2. 新增共享基础成员ID
            addMemberNum(res, epbsMemberCache.getMember(memb.getRefMemberId()));
        } else {
            // 1. 新增共享成员ID
            epbsMemberCache.getShareMembers(memb).forEach(a -> addMemberNum(res, a));
            // 2.新增基础成员ID
            addMemberNum(res, memb);
        }
    }

    protected void addMemberId(Collection<Long> res, MemberBean memb) {
        // 视图为0时不过滤, 否则只保留同一视图下的成员
        if (_ctx.getViewId() == 0 || _ctx.getViewId() == memb.getViewId()) {
            res.add(memb.getId());
        }
    }

    protected void addMemberNum(Collection<String> res, MemberBean memb) {
        // Uses the same view rule as addMemberId but collects member numbers.
        if (_ctx.getViewId() == 0 || _ctx.getViewId() == memb.getViewId()) {
            res.add(memb.getNumber());
        }
    }

    /**
     * 查询维度 维度上挂接的成员
     * 2. 计算维度成员之间关系
     */
    @Override
    public Collection<Long> collect(SinglePermDimItem singlePermDimItem, DataPermMemItem memb) {
        Collection<Long> res = new HashSet<>(16);
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(_ctx.getModelId(), singlePermDimItem.getDimNum());
        // 判断是不是属性维度
        if (_ctx.isDefinedPropertyFormId(memb.getEntityNumber())) {
            EpbsPropCache epbsPropCache = EpbsPropCacheHelper.get(_ctx.getModelId(), singlePermDimItem.getDimNum());
            epbsPropCache.getMembers(memb.getMemId(), 0L).stream().forEach(e -> {
                getShare2Base(res, epbsMemberCache, e);
            });
        } else {
            // An id not found in the member cache yields an empty result, with no error.
            MemberBean member = epbsMemberCache.getMember(memb.getMemId());
            if (member != null) {
                // The item's scope iterator visits the members related to the authorised member,
                // and each one visited is expanded with its shares and base member.
                memb.getScope().getIter().get(member, (e) -> {
                    getShare2Base(res, epbsMemberCache, e);
                });
            }
        }
        return res;
    }

    @Override
    public Collection<String> collectNums(SinglePermDimItem singlePermDimItem, DataPermMemItem memb) {
        Collection<String> res = new HashSet<>(16);
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(_ctx.getModelId(), singlePermDimItem.getDimNum());
        // 判断是不是属性维度
        if (_ctx.isDefinedPropertyFormId(memb.getEntityNumber())) {
            EpbsPropCache epbsPropCache = EpbsPropCacheHelper.get(_ctx.getModelId(), singlePermDimItem.getDimNum());
            epbsPropCache.getMembers(memb.getMemId(), 0L).stream().forEach(e -> {
                getShare2BaseNum(res, epbsMemberCache, e);
            });
        } else {
            MemberBean member = epbsMemberCache.getMember(memb.getMemId());
            if (member != null) {
                memb.getScope().getIter().get(member, (e) -> {
                    getShare2BaseNum(res, epbsMemberCache, e);
                });
            }
        }
        return res;
    }

    @Override
    public Collection<Long> getMemeberIds(SinglePermDimItem singlePermDimItem) {
        Collection<Long> res = new HashSet<>(16);
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(_ctx.getModelId(), singlePermDimItem.getDimNum());
        // A non-zero view lists only that view's members, and a zero view lists every cached
        // member. The view check in addMemberId then applies to the share and base members added.
        if (_ctx.getViewId() != 0) {
            epbsMemberCache.getMembers(_ctx.getViewId()).forEach((e) -> {
                getShare2Base(res, epbsMemberCache, e);
            });
        } else {
            epbsMemberCache.getMemberCollection().forEach((e) -> {
                getShare2Base(res, epbsMemberCache, e);
            });
        }
        return res;
    }

    @Override
    public Collection<String> getMemeberNumber(SinglePermDimItem singlePermDimItem) {
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(_ctx.getModelId(), singlePermDimItem.getDimNum());
        if (_ctx.getViewId() != 0) {
            Collection<MemberBean> members = epbsMemberCache.getMembers(_ctx.getViewId());
            // Unlike getMemeberIds, this adds no share or base expansion; it returns the view's
            // own members' numbers.
            return members.stream().map(e -> e.getNumber()).collect(Collectors.toSet());
        } else {
            throw new KDBizException("No support for members without views.");
        }
    }
}
