/*
 * Serializable holder pairing a field id with a view id. Both are boxed Longs, so each stays null
 * until its setter is called.
 */
package kd.epm.epbs.business.model.bizmodel.er;

import java.io.Serializable;

public class ModelErMemberResponse implements Serializable {

    private Long fieldId;

    private Long viewId;

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

}
