package kd.epm.epbs.business.erp.report.bean;

import java.io.Serializable;

/**
 * An execution record of a scheme: its id, the scheme, the status, the configuration it ran with,
 * the message and the counts of rows in total and failed.
 *
 * @param <T> type of the status
 */
public class BaseSchemeExecuteRecordBean<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private Long schemeId;

    private T status;

    private String config;

    private String info;

    private int failCount;

    private int totalCount;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public T getStatus() {
        return status;
    }

    public void setStatus(T status) {
        this.status = status;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
