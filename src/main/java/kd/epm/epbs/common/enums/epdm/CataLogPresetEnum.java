package kd.epm.epbs.common.enums.epdm;

/**
 * Preset catalogs of the data-model tree, by long number.
 */
public enum CataLogPresetEnum {

    EPM_ROOT("EPM");

    private final String longNumber;

    CataLogPresetEnum(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getLongNumber() {
        return longNumber;
    }
}
