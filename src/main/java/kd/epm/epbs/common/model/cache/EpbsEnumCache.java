package kd.epm.epbs.common.model.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.model.EnumManDataTypeEnum;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;

/**
 * One enumeration of a model (epbs_enum_item) and its values (epbs_enum_val), read once.
 */
public class EpbsEnumCache {

    private final EnumBean enumBean;

    private final Map<Long, EnumValueBean> valueMap = new LinkedHashMap<>(16);

    EpbsEnumCache(EpbsModelCache modelCache, long itemId) {
        DynamicObject item = QueryServiceHelper.queryOne(modelCache.getMetaDataEntity("epbs_enum_item"), "id,number,name,datatype",
                new QFilter[]{new QFilter("id", "=", itemId)});
        enumBean = new EnumBean(itemId, item == null ? null : item.getString("number"));
        if (item != null) {
            enumBean.setName(item.getLocaleString("name"));
            int dataType = item.getInt("datatype");
            for (EnumManDataTypeEnum dataTypeEnum : EnumManDataTypeEnum.values()) {
                if (dataTypeEnum.getCode() == dataType) {
                    enumBean.setDataType(dataTypeEnum);
                }
            }
        }
        // Parents come before their children, and under one parent the values come in their order.
        for (DynamicObject row : QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_enum_val"),
                "id,number,name,parent,longnumber,level,dseq,isleaf", new QFilter[]{new QFilter("enumitemid", "=", itemId)},
                "level,dseq")) {
            EnumValueBean value = new EnumValueBean(row.getLong("id"), row.getString("number"));
            value.setName(row.getLocaleString("name"));
            value.setParentId(row.getLong("parent"));
            value.setLongNumber(row.getString("longnumber"));
            value.setLevel(row.getInt("level"));
            value.setSeq(row.getLong("dseq"));
            value.setLeaf(row.getBoolean("isleaf"));
            EnumValueBean parent = valueMap.get(value.getParentId());
            if (parent != null) {
                parent.getChildren().add(value);
            }
            valueMap.put(value.getId(), value);
            enumBean.addEnumValue(value);
        }
    }

    public EnumBean getEnum() {
        return enumBean;
    }

    /**
     * The value with this id, or null when the enumeration has none.
     */
    public EnumValueBean getEnumValue(Long id) {
        return id == null ? null : valueMap.get(id);
    }

    /**
     * The values with these ids that the enumeration has, in the order of the ids.
     */
    public List<EnumValueBean> getEnumValues(Collection<Long> ids) {
        List<EnumValueBean> values = new ArrayList<>(ids.size());
        for (Long id : ids) {
            EnumValueBean value = getEnumValue(id);
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * The highest order among the children of the value with this number; an empty number asks
     * for the roots. 0 when there are none.
     */
    public Long getMaxDseqWithParentNumber(String parentNumber) {
        long parentId = 0L;
        if (parentNumber != null && !parentNumber.isEmpty()) {
            EnumValueBean parent = enumBean.getEnumValueBeanMap().get(parentNumber);
            if (parent == null) {
                return 0L;
            }
            parentId = parent.getId();
        }
        long max = 0L;
        for (EnumValueBean value : valueMap.values()) {
            if (value.getParentId() == parentId && value.getSeq() != null && value.getSeq() > max) {
                max = value.getSeq();
            }
        }
        return max;
    }
}
