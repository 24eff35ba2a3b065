/*
 * Serializable open-API request body naming a system code and a multidimensional model number,
 * both marked required, plus an optional report type. The two-argument constructor leaves the
 * report type null.
 */
package kd.epm.epbs.business.openapi;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class DimQueryParamApi implements Serializable{
    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = -4405719690257575062L;

    @ApiParam(value = "体系编码",required = true)
    private String modelShowNumber;

    @ApiParam(value = "多维模型编码",required = true)
    private String bizModelNumber;

    /**
     * Optional; the annotation names financial reports and consolidated reports as its values.
     */
    @ApiParam(value = "报表类型（财务报表，合并报表）",required = false)
    private String reportType;

    public DimQueryParamApi() {
    }

    public DimQueryParamApi(String modelShowNumber, String bizModelNumber) {
        this.modelShowNumber = modelShowNumber;
        this.bizModelNumber = bizModelNumber;
    }

    public String getModelShowNumber() {
        return modelShowNumber;
    }

    public void setModelShowNumber(String modelShowNumber) {
        this.modelShowNumber = modelShowNumber;
    }

    public String getBizModelNumber() {
        return bizModelNumber;
    }

    public void setBizModelNumber(String bizModelNumber) {
        this.bizModelNumber = bizModelNumber;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }
}
