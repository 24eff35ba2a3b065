package kd.epm.epbs.common.enums.epdm;

/**
 * Types of data-model resources: the number stored in the data model's type field and the form
 * that edits such a resource.
 */
public enum ResourceTypeEnum {

    DataComb("DataComb", "epdm_datacomb");

    private final String number;

    private final String editFormId;

    ResourceTypeEnum(String number, String editFormId) {
        this.number = number;
        this.editFormId = editFormId;
    }

    public String getNumber() {
        return number;
    }

    public String getEditFormId() {
        return editFormId;
    }
}
