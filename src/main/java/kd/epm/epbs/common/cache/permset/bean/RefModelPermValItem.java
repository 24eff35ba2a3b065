package kd.epm.epbs.common.cache.permset.bean;

import java.io.Serializable;

/**
 * What a role allows of a referenced model: a filter on its records and the fields to hide, both
 * as stored text.
 */
public class RefModelPermValItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String qfStr;

    private String fields;

    public String getQfStr() {
        return qfStr;
    }

    public void setQfStr(String qfStr) {
        this.qfStr = qfStr;
    }

    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }
}
