package kd.epm.epbs.business.bd.manage.f7dy.entity;

/**
 * The field a dynamic base-data F7 is opened for: its number, and whether it is a custom field
 * of the base-data object or one of its source entity's fields.
 */
public class FieldF7DyInfo {
    private boolean isCustom;
    private String fieldNumber;

    public boolean getIsCustom() {
        return isCustom;
    }

    public void setIsCustom(boolean isCustom) {
        this.isCustom = isCustom;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }
}
