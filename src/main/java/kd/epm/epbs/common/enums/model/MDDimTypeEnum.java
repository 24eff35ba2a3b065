package kd.epm.epbs.common.enums.model;

import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;

/**
 * How a field of a business model takes part in the multi-dimensional data: a normal dimension,
 * an extended field without a dimension behind it, or a measure. The type is stored on the
 * field (mddimtype).
 */
public enum MDDimTypeEnum {

    NORMAL("1"),

    EXDEND("2"),

    MEASURE("3");

    private final String type;

    MDDimTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * The kind of a field from its relation type and its measure flag: a measure is a measure
     * whatever it relates to, a field related to nothing is an extended field, any other field is
     * a normal dimension.
     */
    public static MDDimTypeEnum getMDDimTypeEnum(String relationType, boolean isMetric) {
        if (isMetric) {
            return MEASURE;
        }
        if (RelationTypeEnum.NOTHING.getType().equals(relationType)) {
            return EXDEND;
        }
        return NORMAL;
    }
}
