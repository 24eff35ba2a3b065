package kd.epm.epbs.common.model.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.model.PropTimeTypeEnum;
import kd.epm.epbs.common.enums.model.PropTypeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.MemberPropBean;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.bean.PropValueBean;

/**
 * The custom properties of the members of one dimension (epbs_propertydefined) and the values the
 * members have (epbs_membpropval): which base members have a value of a property, and which a
 * given property value.
 */
public class EpbsPropCache {

    private final EpbsMemberCache memberCache;

    /**
     * Base member ids by property id and by property value id.
     */
    private final Map<Long, Set<Long>> baseMemberIdMap = new HashMap<>(16);

    private final Map<Long, PropBean> propMap = new LinkedHashMap<>(16);

    private final Map<String, PropBean> propNumberMap = new LinkedHashMap<>(16);

    /**
     * The members' values by base member id and property number.
     */
    private final Map<Long, Map<String, MemberPropBean>> memberPropMap = new HashMap<>(64);

    EpbsPropCache(EpbsModelCache modelCache, long dimensionId, EpbsMemberCache memberCache) {
        this.memberCache = memberCache;
        long modelId = modelCache.getModel().getId();
        for (DynamicObject row : QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_propertydefined"),
                "id,number,name,datatype,timetype,enumitem", new QFilter[]{new QFilter("model", "=", modelId),
                        new QFilter("dimension", "=", dimensionId)}, "createtime")) {
            PropBean prop = new PropBean(row.getLong("id"), row.getString("number"));
            prop.setName(row.getLocaleString("name"));
            for (PropTypeEnum propType : PropTypeEnum.values()) {
                if (propType.getValue().equals(row.getString("datatype"))) {
                    prop.setPropType(propType);
                }
            }
            for (PropTimeTypeEnum timeType : PropTimeTypeEnum.values()) {
                if (timeType.getValue().equals(row.getString("timetype"))) {
                    prop.setPropTimeType(timeType);
                }
            }
            prop.setEnumId(row.getLong("enumitem"));
            if (prop.getPropType() == PropTypeEnum.ENUM && prop.getEnumId() != 0L) {
                prop.setEnumValueMap(EpbsEnumCacheHelper.get(modelId, prop.getEnumId()).getEnum().getEnumValueBeanMap());
            }
            propMap.put(prop.getId(), prop);
            propNumberMap.put(prop.getNumber(), prop);
        }
        for (DynamicObject row : QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_membpropval"),
                "memberid,propertydefined,propval", new QFilter[]{new QFilter("dimension", "=", dimensionId)})) {
            long baseMemberId = row.getLong("memberid");
            baseMemberIdMap.computeIfAbsent(row.getLong("propertydefined"), k -> new LinkedHashSet<>(16)).add(baseMemberId);
            // A value chosen from the property's values is kept as the value's id, other values
            // as their text.
            String propVal = row.getString("propval");
            Long valueId = null;
            if (propVal != null && !propVal.isEmpty() && propVal.chars().allMatch(Character::isDigit)) {
                try {
                    valueId = Long.parseLong(propVal);
                    baseMemberIdMap.computeIfAbsent(valueId, k -> new LinkedHashSet<>(16)).add(baseMemberId);
                } catch (NumberFormatException e) {
                    // Too long for a value's id: a text value, kept as text only.
                }
            }
            PropBean prop = propMap.get(row.getLong("propertydefined"));
            if (prop != null) {
                String number = propVal;
                if (prop.getPropType() != null && prop.getPropType().isHasPropValue()) {
                    PropValueBean value = valueId != null ? prop.getPropValueBeanIdMap().get(valueId) : null;
                    number = value == null ? null : value.getNumber();
                }
                if (number != null) {
                    memberPropMap.computeIfAbsent(baseMemberId, k -> new LinkedHashMap<>(4))
                            .put(prop.getNumber(), new MemberPropBean(prop, number));
                }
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

    /**
     * The property with this id, or null when the dimension has none.
     */
    public PropBean getProp(Long id) {
        return id == null ? null : propMap.get(id);
    }

    /**
     * The property with this number, or null when the dimension has none.
     */
    public PropBean getProp(String number) {
        return propNumberMap.get(number);
    }

    public Collection<PropBean> getProps() {
        return Collections.unmodifiableCollection(propMap.values());
    }

    /**
     * The property value with this id, whichever property it belongs to, or null.
     */
    public PropValueBean getPropValue(Long id) {
        for (PropBean prop : propMap.values()) {
            PropValueBean value = prop.getPropValueBeanIdMap().get(id);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * The values the member with this id has, by property number, or null when it has none.
     */
    public Map<String, MemberPropBean> getMemberPropMap(long memberId) {
        MemberBean member = memberCache.getMember(memberId);
        if (member == null || member.getBaseMemberBean() == null) {
            return null;
        }
        return memberPropMap.get(member.getBaseMemberBean().getId());
    }

    /**
     * The value the member with this id has for the property with this number, or null.
     */
    public MemberPropBean getMemberProp(long memberId, String propNumber) {
        Map<String, MemberPropBean> props = getMemberPropMap(memberId);
        return props == null ? null : props.get(propNumber);
    }
}
