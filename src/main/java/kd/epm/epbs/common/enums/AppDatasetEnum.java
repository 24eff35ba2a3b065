package kd.epm.epbs.common.enums;

/**
 * The applications whose business models ("big models") a scheme can name, with the entity that
 * keeps them; an application without such models has none.
 */
public enum AppDatasetEnum {

    EPBS(AppTypeEnum.EPBS, "epbs_bizmodel"),

    EMR(AppTypeEnum.EMR, "emr_bizmodel"),

    CM(AppTypeEnum.CM, null);

    private final AppTypeEnum appType;

    private final String bigModelEntity;

    AppDatasetEnum(AppTypeEnum appType, String bigModelEntity) {
        this.appType = appType;
        this.bigModelEntity = bigModelEntity;
    }

    public String getBigModelEntity() {
        return bigModelEntity;
    }

    /**
     * The entry of the application number, or null when the application has none.
     */
    public static AppDatasetEnum getByNumber(String appNum) {
        for (AppDatasetEnum dataset : values()) {
            if (dataset.appType.getAppNum().equals(appNum)) {
                return dataset;
            }
        }
        return null;
    }
}
