package kd.epm.epbs.business.dataengine.schedule.entity;

import kd.bos.algo.DataType;
import kd.epm.epbs.business.dataengine.schedule.ScheduleUtils;

/**
 * One SQL or filter parameter of a job: the value and its type, stored as the DataType name plus
 * "Type" (as in RowMetaEntity), which ScheduleUtils.getParamValue reads back.
 */
public class ParamEntity implements IEntity {

    private static final long serialVersionUID = 1L;

    private String type;

    private Object value;

    private String ref;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setByDataType(DataType dataType) {
        this.type = dataType.getName() + "Type";
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Converts the text to the given type before keeping it.
     */
    public void setValueFrom(String value, DataType dataType) {
        this.value = ScheduleUtils.stringValue(value, dataType);
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }
}
