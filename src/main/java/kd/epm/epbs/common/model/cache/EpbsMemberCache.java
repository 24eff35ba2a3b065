package kd.epm.epbs.common.model.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;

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

    EpbsMemberCache(DimensionBean dimension) {
        // Parents come before their children (a lower level), and under one parent the members
        // come in their order.
        for (DynamicObject row : QueryServiceHelper.query(dimension.getDimType().getMemberTreemodel(),
                "id,number,parent,view,viewgp,refmember,member",
                new QFilter[]{new QFilter("dimension", "=", dimension.getId())}, "level,dseq")) {
            MemberBean member = new MemberBean(row.getLong("id"), row.getString("number"),
                    memberMap.get(row.getLong("parent")), row.getLong("view"), row.getLong("viewgp"),
                    row.getLong("refmember"));
            memberMap.put(member.getId(), member);
            viewMemberMap.computeIfAbsent(member.getViewId(), k -> new ArrayList<>(16)).add(member);
            if (member.isShare()) {
                shareMemberMap.computeIfAbsent(member.getRefMemberId(), k -> new ArrayList<>(2)).add(member);
            }
            baseMemberMap.computeIfAbsent(row.getLong("member"), k -> new ArrayList<>(2)).add(member);
        }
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
    public List<MemberBean> getMembers(long viewId) {
        return viewMemberMap.getOrDefault(viewId, Collections.emptyList());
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
