package kd.epm.epbs.business.bd.manage.task.dto;

/**
 * Result of one base-data export or import: the URL of the written file, and for an import the
 * failed rows (JSON of row index to reason) with the fail and success counts.
 */
public class DivisionBaseDataResult {
    private String url;
    private DivisionBaseDataInput input;
    private String fail;
    private int failCount;
    private int successCount;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public DivisionBaseDataInput getInput() {
        return input;
    }

    public void setInput(DivisionBaseDataInput input) {
        this.input = input;
    }

    public String getFail() {
        return fail;
    }

    public void setFail(String fail) {
        this.fail = fail;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }
}
