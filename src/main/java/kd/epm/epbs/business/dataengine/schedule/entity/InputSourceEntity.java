/*
 * Common base for input source descriptions, holding a number and an InputTypeEnum type with plain
 * accessors, and serializable through IEntity. Subclasses such as DbInputSourceEntity set both
 * fields in their constructors.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

import kd.epm.epbs.business.dataengine.enums.schedule.InputTypeEnum;

public class InputSourceEntity implements IEntity {

    /**
     * 数据源编码
     */
    protected String number;
    /**
     * 数据源类型，对应{@link InputTypeEnum}
     */
    protected InputTypeEnum type;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public InputTypeEnum getType() {
        return type;
    }

    public void setType(InputTypeEnum type) {
        this.type = type;
    }

}
