package kd.epm.epbs.common.model.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * The custom property values of the members of one dimension (epbs_membpropval): which base
 * members have a value of a property, and which a given property value.
 */
public class EpbsPropCache {

    private final EpbsMemberCache memberCache;

    /**
     * Base member ids by property id and by property value id.
     */
    private final Map<Long, Set<Long>> baseMemberIdMap = new HashMap<>(16);

    EpbsPropCache(EpbsModelCache modelCache, long dimensionId, EpbsMemberCache memberCache) {
        this.memberCache = memberCache;
        for (DynamicObject row : QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_membpropval"),
                "memberid,propertydefined,propval", new QFilter[]{new QFilter("dimension", "=", dimensionId)})) {
            long baseMemberId = row.getLong("memberid");
            baseMemberIdMap.computeIfAbsent(row.getLong("propertydefined"), k -> new LinkedHashSet<>(16)).add(baseMemberId);
            // A value chosen from the property's values is kept as the value's id, other values
            // as their text.
            String propVal = row.getString("propval");
            if (propVal != null && !propVal.isEmpty() && propVal.chars().allMatch(Character::isDigit)) {
                baseMemberIdMap.computeIfAbsent(Long.parseLong(propVal), k -> new LinkedHashSet<>(16)).add(baseMemberId);
            }
        }
    }

    /**
     * The members that have the property value with this id, or any value of the property with
     * this id, in the given view (0: in all views).
     */
    public List<MemberBean> getMembers(long id, long viewId) {
        Set<Long> baseMemberIds = baseMemberIdMap.get(id);
        if (baseMemberIds == null) {
            return Collections.emptyList();
        }
        List<MemberBean> members = new ArrayList<>(baseMemberIds.size());
        for (Long baseMemberId : baseMemberIds) {
            for (MemberBean member : memberCache.getMembersByBaseMember(baseMemberId)) {
                if (viewId == 0L || member.getViewId() == viewId) {
                    members.add(member);
                }
            }
        }
        return members;
    }
}
