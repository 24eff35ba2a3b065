package kd.epm.epbs.common.enums;

/**
 * The applications that keep their own models on this module, with the entity of their model
 * permission and the report type of their models.
 */
public enum AppModelEnum {

    EMR(AppTypeEnum.EMR, null, null);

    private final AppTypeEnum appType;

    private final String modelPermEntity;

    private final String reportType;

    AppModelEnum(AppTypeEnum appType, String modelPermEntity, String reportType) {
        this.appType = appType;
        this.modelPermEntity = modelPermEntity;
        this.reportType = reportType;
    }

    public AppTypeEnum getAppType() {
        return appType;
    }

    public String getModelPermEntity() {
        return modelPermEntity;
    }

    public String getReportType() {
        return reportType;
    }
}
