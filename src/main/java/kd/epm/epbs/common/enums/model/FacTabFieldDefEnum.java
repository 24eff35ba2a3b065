package kd.epm.epbs.common.enums.model;

/**
 * Fixed fields of a model's fact table.
 */
public enum FacTabFieldDefEnum {

    /**
     * The amount measure, the one a multi-dimensional model always has.
     */
    FIELD_MONEY("FMONEY");

    private final String field;

    FacTabFieldDefEnum(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
