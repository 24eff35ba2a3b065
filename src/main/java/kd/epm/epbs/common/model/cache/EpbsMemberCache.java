package kd.epm.epbs.common.model.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BaseMemberBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.EntityBaseMemberBean;
import kd.epm.epbs.common.model.bean.YearMemberBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;

/**
 * The members of one dimension of a model, in all its views, as trees: read once from the member
 * tree entity of the dimension's type.
 */
public class EpbsMemberCache {

    private final Map<Long, MemberBean> memberMap = new LinkedHashMap<>(64);

    private final Map<Long, List<MemberBean>> viewMemberMap = new HashMap<>(8);

    /**
     * Share members by the id of the member they stand for.
     */
    private final Map<Long, List<MemberBean>> shareMemberMap = new HashMap<>(8);

    /**
     * Members by the id of their base member (the member's own data, shared by all its places).
     */
    private final Map<Long, List<MemberBean>> baseMemberMap = new HashMap<>(64);

    /**
     * The order numbers taken so far under each level, by view (see getSeqMap).
     */
    private final Map<Long, Map<Integer, Integer>> seqMaps = new ConcurrentHashMap<>(8);

    private final long modelId;

    private final DimensionBean dimension;

    EpbsMemberCache(long modelId, DimensionBean dimension) {
        this.modelId = modelId;
        this.dimension = dimension;
        DimTypeEnum dimTypeEnum = dimension.getDimType().getDimTypeEnum();
        String fields = "id,number,name,parent,view,viewgp,refmember,member,member.number,member.shortname,longnumber,level,"
                + "dseq,isleaf,enable,storagetype,aggoprt,datatype,sourcetype";
        if (dimTypeEnum == DimTypeEnum.Year) {
            fields += ",isstandard";
        } else if (dimTypeEnum == DimTypeEnum.Entity) {
            fields += ",member.isinnerorg,member.defcurrency";
        }
        Map<Long, BaseMemberBean> baseMembers = new HashMap<>(64);
        Map<MemberBean, String> defCurrencies = new HashMap<>(16);
        // Parents come before their children (a lower level), and under one parent the members
        // come in their order.
        for (DynamicObject row : QueryServiceHelper.query(dimension.getDimType().getMemberTreemodel(), fields,
                new QFilter[]{new QFilter("dimension", "=", dimension.getId())}, "level,dseq")) {
            MemberBean parent = memberMap.get(row.getLong("parent"));
            MemberBean member;
            if (dimTypeEnum == DimTypeEnum.Year) {
                YearMemberBean yearMember = new YearMemberBean(row.getLong("id"), row.getString("number"), parent,
                        row.getLong("view"), row.getLong("viewgp"), row.getLong("refmember"));
                yearMember.setStandardYear(row.getBoolean("isstandard"));
                member = yearMember;
            } else {
                member = new MemberBean(row.getLong("id"), row.getString("number"), parent, row.getLong("view"),
                        row.getLong("viewgp"), row.getLong("refmember"));
            }
            member.setName(row.getLocaleString("name"));
            member.setModelId(modelId);
            member.setDimensionId(dimension.getId());
            member.setLongNumber(row.getString("longnumber"));
            member.setLevel(row.getInt("level"));
            member.setDseq(row.getInt("dseq"));
            member.setLeaf(row.getBoolean("isleaf"));
            member.setEnable(!"0".equals(row.getString("enable")));
            member.setStorageType(row.getString("storagetype"));
            member.setAggoprt(row.getString("aggoprt"));
            member.setDataType(row.getString("datatype"));
            member.setSourceType(row.getString("sourcetype"));
            long baseMemberId = row.getLong("member");
            if (baseMemberId != 0L) {
                BaseMemberBean baseMember = baseMembers.get(baseMemberId);
                if (baseMember == null) {
                    baseMember = dimTypeEnum == DimTypeEnum.Entity
                            ? new EntityBaseMemberBean(baseMemberId, row.getString("member.number"),
                            row.getString("member.shortname"), row.getBoolean("member.isinnerorg"))
                            : new BaseMemberBean(baseMemberId, row.getString("member.number"), row.getString("member.shortname"));
                    baseMember.setMemberCache(this);
                    baseMembers.put(baseMemberId, baseMember);
                }
                member.setBaseMemberBean(baseMember);
            }
            if (dimTypeEnum == DimTypeEnum.Entity && row.getString("member.defcurrency") != null) {
                defCurrencies.put(member, row.getString("member.defcurrency"));
            }
            memberMap.put(member.getId(), member);
            viewMemberMap.computeIfAbsent(member.getViewId(), k -> new ArrayList<>(16)).add(member);
            if (member.isShare()) {
                shareMemberMap.computeIfAbsent(member.getRefMemberId(), k -> new ArrayList<>(2)).add(member);
            }
            baseMemberMap.computeIfAbsent(baseMemberId, k -> new ArrayList<>(2)).add(member);
        }
        if (!defCurrencies.isEmpty()) {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
            defCurrencies.forEach((member, number) -> member.setDefCurrencyBean(modelCache.getDefCurrencyBean(number)));
        }
    }

    public long getModelId() {
        return modelId;
    }

    public DimTypeBean getDimTypeBean() {
        return dimension.getDimType();
    }

    /**
     * The first member at the top of the view's tree, or null when the view has none.
     */
    public MemberBean getRootMember(long viewId) {
        for (MemberBean member : getMembers(viewId)) {
            if (member.getParent() == null) {
                return member;
            }
        }
        return null;
    }

    /**
     * The members with these ids that the dimension has.
     */
    public List<MemberBean> getMembers(List<Long> ids) {
        List<MemberBean> members = new ArrayList<>(ids.size());
        for (Long id : ids) {
            MemberBean member = memberMap.get(id);
            if (member != null) {
                members.add(member);
            }
        }
        return members;
    }

    /**
     * The members of the range around the member, or null when the dimension has no such member.
     */
    public List<MemberBean> getMembers(long memberId, RangeEnum range) {
        MemberBean member = memberMap.get(memberId);
        return member == null || range == null ? null : member.getMembers(range);
    }

    /**
     * The members of the view by number; a number may stand for a member and its shares.
     */
    public Map<String, List<MemberBean>> getNumberMemberMap(Long viewId) {
        Map<String, List<MemberBean>> map = new LinkedHashMap<>(64);
        for (MemberBean member : getMembers(viewId)) {
            map.computeIfAbsent(member.getNumber(), k -> new ArrayList<>(1)).add(member);
        }
        return map;
    }

    /**
     * The members of the views of a view group by long number.
     */
    public Map<String, MemberBean> getLongNumberMemberMap(long viewGpId) {
        Map<String, MemberBean> map = new LinkedHashMap<>(64);
        for (MemberBean member : memberMap.values()) {
            if (member.getViewGpId() == viewGpId) {
                map.putIfAbsent(member.getLongNumber(), member);
            }
        }
        return map;
    }

    public MemberBean getMemberByLongNumber(long viewGpId, String longNumber) {
        return getLongNumberMemberMap(viewGpId).get(longNumber);
    }

    /**
     * The member and all members under it; empty when the dimension has no such member.
     */
    public List<MemberBean> getAllChildIncludeSelf(long id) {
        MemberBean member = memberMap.get(id);
        return member == null ? new ArrayList<>(0) : member.getMembers(RangeEnum.ALL);
    }

    /**
     * The share members of the member (or of the member a share stands for) by view; with
     * includeSelf, the given member is among them, otherwise it is left out.
     */
    public Map<Long, List<MemberBean>> getShareMembersGroupByView(MemberBean member, boolean includeSelf) {
        Map<Long, List<MemberBean>> map = new LinkedHashMap<>(4);
        if (includeSelf && !member.isShare()) {
            map.computeIfAbsent(member.getViewId(), k -> new ArrayList<>(2)).add(member);
        }
        for (MemberBean share : getShareMembers(member)) {
            if (includeSelf || share.getId().longValue() != member.getId().longValue()) {
                map.computeIfAbsent(share.getViewId(), k -> new ArrayList<>(2)).add(share);
            }
        }
        return map;
    }

    /**
     * Like getShareMembersGroupByView, only the shares placed under a member with the same number
     * as the member's parent.
     */
    public Map<Long, List<MemberBean>> getSameParentShareMembersGroupByView(MemberBean member, boolean includeSelf) {
        String parentNumber = member.getParent() == null ? null : member.getParent().getNumber();
        Map<Long, List<MemberBean>> map = new LinkedHashMap<>(4);
        getShareMembersGroupByView(member, includeSelf).forEach((viewId, shares) -> {
            for (MemberBean share : shares) {
                String shareParent = share.getParent() == null ? null : share.getParent().getNumber();
                if (java.util.Objects.equals(parentNumber, shareParent)) {
                    map.computeIfAbsent(viewId, k -> new ArrayList<>(2)).add(share);
                }
            }
        });
        return map;
    }

    /**
     * The highest order number under each level of the view, for placing new members after them;
     * one map per view, kept with the cache, so the numbers callers take from it stay taken.
     */
    public Map<Integer, Integer> getSeqMap(Long viewId) {
        return seqMaps.computeIfAbsent(viewId, k -> {
            Map<Integer, Integer> seqMap = new HashMap<>(8);
            for (MemberBean member : getMembers(viewId)) {
                seqMap.merge(member.getLevel(), member.getDseq(), Math::max);
            }
            return seqMap;
        });
    }

    /**
     * The members of a dimension whose members are kept without views.
     */
    public List<MemberBean> getMembersOnlyForNotHasViewDim() {
        return new ArrayList<>(memberMap.values());
    }

    /**
     * The member with this id, or null when the dimension has none.
     */
    public MemberBean getMember(Long id) {
        return id == null ? null : memberMap.get(id);
    }

    /**
     * The members of a view.
     */
    public List<MemberBean> getMembers(Long viewId) {
        return viewMemberMap.getOrDefault(viewId, Collections.emptyList());
    }

    /**
     * The member of the view with this number (not a share), or null when the view has none.
     */
    public MemberBean getMember(Long viewId, String number) {
        MemberBean found = null;
        for (MemberBean member : getMembers(viewId)) {
            if (member.getNumber().equals(number)) {
                if (!member.isShare()) {
                    return member;
                }
                if (found == null) {
                    found = member;
                }
            }
        }
        return found;
    }

    /**
     * The member with this number in the dimension's view with this number, or null.
     */
    public MemberBean getMember(String viewNumber, String number) {
        ViewBean view = EpbsModelCacheHelper.get(modelId).getView(dimension.getNumber(), viewNumber);
        return view == null ? null : getMember(view.getId(), number);
    }

    /**
     * The members of the view with these numbers.
     */
    public List<MemberBean> getMembers(Long viewId, List<String> numbers) {
        List<MemberBean> members = new ArrayList<>(numbers.size());
        for (MemberBean member : getMembers(viewId)) {
            if (numbers.contains(member.getNumber())) {
                members.add(member);
            }
        }
        return members;
    }

    public Collection<MemberBean> getMemberCollection() {
        return memberMap.values();
    }

    /**
     * The share members of the member the given one stands for: of the member itself, or, for a
     * share member, of the member it shares (which include the given one).
     */
    public List<MemberBean> getShareMembers(MemberBean member) {
        long id = member.isShare() ? member.getRefMemberId() : member.getId();
        return shareMemberMap.getOrDefault(id, Collections.emptyList());
    }

    public List<MemberBean> getShareMembers(long id) {
        MemberBean member = memberMap.get(id);
        return member == null ? Collections.emptyList() : getShareMembers(member);
    }

    List<MemberBean> getMembersByBaseMember(long baseMemberId) {
        return baseMemberMap.getOrDefault(baseMemberId, Collections.emptyList());
    }
}
