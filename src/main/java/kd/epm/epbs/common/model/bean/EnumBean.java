package kd.epm.epbs.common.model.bean;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.epbs.common.enums.model.EnumManDataTypeEnum;

/**
 * An enumeration (epbs_enum_item) with its values.
 */
public class EnumBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    private EnumManDataTypeEnum dataType;

    /**
     * The values by number, in their order.
     */
    private final Map<String, EnumValueBean> enumValueBeanMap = new LinkedHashMap<>(16);

    public EnumBean(long id, String number) {
        super(id, number);
    }

    public EnumManDataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(EnumManDataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public Map<String, EnumValueBean> getEnumValueBeanMap() {
        return Collections.unmodifiableMap(enumValueBeanMap);
    }

    public void addEnumValue(EnumValueBean value) {
        enumValueBeanMap.put(value.getNumber(), value);
    }

    /**
     * The values by name in the current language; a value without a name (a date value) is
     * found by its number. On a repeated name the first value is kept.
     */
    public Map<String, EnumValueBean> getEnumValueBeanByNameMap() {
        Map<String, EnumValueBean> nameMap = new LinkedHashMap<>(enumValueBeanMap.size());
        for (EnumValueBean value : enumValueBeanMap.values()) {
            String name = value.getNameString();
            nameMap.putIfAbsent(name == null ? value.getNumber() : name, value);
        }
        return nameMap;
    }
}
