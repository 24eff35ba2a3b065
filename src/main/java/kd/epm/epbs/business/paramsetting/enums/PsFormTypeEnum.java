package kd.epm.epbs.business.paramsetting.enums;

/**
 * Form a parameter is set on, by the index stored with the parameter.
 */
public enum PsFormTypeEnum {

    /**
     * The common parameter-setting form.
     */
    COMMON(0);

    private final int index;

    PsFormTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
