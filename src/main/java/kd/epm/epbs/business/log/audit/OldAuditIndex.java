package kd.epm.epbs.business.log.audit;

import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * Apps that wrote audit logs under an older naming before the shared per-month indexes: one
 * summary ("business") and one data ("olap") index, not split by month. The history search reads
 * them.
 */
public enum OldAuditIndex {

    /**
     * 合并：索引按体系编码命名，体系下的立方体共用，需按立方体过滤
     */
    CM(AppTypeEnum.CM.getAppNum(), "cm_audit_%1$s_%2$s", true, true),

    /**
     * 预算：索引按立方体命名
     */
    EB(AppTypeEnum.EB.getAppNum(), "eb_audit_%1$s_%2$s", false, false);

    private static final String SUMMARY = "business";

    private static final String DATA = "olap";

    private final String appNum;

    private final String indexFmt;

    private final boolean showNumber;

    private final boolean filterCube;

    OldAuditIndex(String appNum, String indexFmt, boolean showNumber, boolean filterCube) {
        this.appNum = appNum;
        this.indexFmt = indexFmt;
        this.showNumber = showNumber;
        this.filterCube = filterCube;
    }

    public static OldAuditIndex getByAppNum(String appNum) {
        for (OldAuditIndex value : values()) {
            if (value.appNum.equals(appNum)) {
                return value;
            }
        }
        return null;
    }

    public String getIndexFmt() {
        return indexFmt;
    }

    public String getSummary() {
        return SUMMARY;
    }

    public String getData() {
        return DATA;
    }

    /**
     * True when the index is named by the model's show number rather than the cube number.
     */
    public boolean isShowNumber() {
        return showNumber;
    }

    public boolean isFilterCube() {
        return filterCube;
    }
}
