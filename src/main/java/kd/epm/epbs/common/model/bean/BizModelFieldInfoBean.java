package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

/**
 * Where a field of a combined model comes from: the field of a business model of a model, and
 * whether it is a field added to the business model (not one of its dimensions).
 */
public class BizModelFieldInfoBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long modelId;

    private final long bizModelId;

    private final Long fieldId;

    private final boolean newField;

    public BizModelFieldInfoBean(long modelId, long bizModelId, Long fieldId, boolean newField) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.fieldId = fieldId;
        this.newField = newField;
    }

    public long getModelId() {
        return modelId;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public boolean isNewField() {
        return newField;
    }
}
