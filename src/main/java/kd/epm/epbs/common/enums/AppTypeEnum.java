package kd.epm.epbs.common.enums;

/**
 * The applications of the suite, by application number.
 */
public enum AppTypeEnum {

    EPBS("epbs"),

    EMR("emr");

    private final String appNum;

    AppTypeEnum(String appNum) {
        this.appNum = appNum;
    }

    public String getAppNum() {
        return appNum;
    }
}
