package kd.epm.epbs.common.enums;

/**
 * The platform's permission dimension types (isolation dimensions) the apps control functions
 * by. The name is the dimension type; an app with none is checked without a dimension.
 */
public enum PermCtrlTypeEnum {

    DIM_EPBS_MODEL(AppTypeEnum.EPBS, AppTypeEnum.EMR, AppTypeEnum.CM, AppTypeEnum.RPT),

    DIM_NULL;

    private final AppTypeEnum[] appTypes;

    PermCtrlTypeEnum(AppTypeEnum... appTypes) {
        this.appTypes = appTypes;
    }

    /**
     * The dimension type the app controls by, or null when the app has none of its own.
     */
    public static PermCtrlTypeEnum getByAppNum(String appNum) {
        for (PermCtrlTypeEnum e : values()) {
            for (AppTypeEnum appType : e.appTypes) {
                if (appType.getAppNum().equals(appNum)) {
                    return e;
                }
            }
        }
        return null;
    }
}
