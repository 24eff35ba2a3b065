package kd.epm.epbs.common.model.bean;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.epbs.common.enums.model.PropTimeTypeEnum;
import kd.epm.epbs.common.enums.model.PropTypeEnum;

/**
 * A custom property of the members of a dimension (epbs_propertydefined). An enumerated property
 * takes its values from an enumeration; text and time properties keep the text members give.
 */
public class PropBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    private PropTypeEnum propType;

    private PropTimeTypeEnum propTimeType;

    private long enumId;

    /**
     * The enumeration's values by number, for an enumerated property.
     */
    private Map<String, EnumValueBean> enumValueMap = Collections.emptyMap();

    public PropBean(long id, String number) {
        super(id, number);
    }

    public PropTypeEnum getPropType() {
        return propType;
    }

    public void setPropType(PropTypeEnum propType) {
        this.propType = propType;
    }

    public PropTimeTypeEnum getPropTimeType() {
        return propTimeType;
    }

    public void setPropTimeType(PropTimeTypeEnum propTimeType) {
        this.propTimeType = propTimeType;
    }

    public long getEnumId() {
        return enumId;
    }

    public void setEnumId(long enumId) {
        this.enumId = enumId;
    }

    public Map<String, EnumValueBean> getEnumValueMap() {
        return enumValueMap;
    }

    public void setEnumValueMap(Map<String, EnumValueBean> enumValueMap) {
        this.enumValueMap = enumValueMap;
    }

    /**
     * The values the property may take, by id.
     */
    public Map<Long, PropValueBean> getPropValueBeanIdMap() {
        Map<Long, PropValueBean> idMap = new LinkedHashMap<>(enumValueMap.size());
        for (EnumValueBean value : enumValueMap.values()) {
            idMap.put(value.getId(), value);
        }
        return idMap;
    }

    /**
     * The value with this number, or null when the property has none.
     */
    public IPropValue getPropValue(String number) {
        return enumValueMap.get(number);
    }

    /**
     * The format of a time property's values: a date, or a date with its time.
     */
    public SimpleDateFormat getDataFormat() {
        return new SimpleDateFormat(propTimeType == PropTimeTypeEnum.TIME ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
    }
}
