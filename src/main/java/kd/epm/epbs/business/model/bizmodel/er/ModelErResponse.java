package kd.epm.epbs.business.model.bizmodel.er;

import java.util.List;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Result of building a business model's ER table: the table name and the columns to refresh, or
 * the error message (a text with %s for the numbers in error) and those numbers.
 */
public class ModelErResponse {

    private String tableName;

    private List<String> refreshCols;

    private MultiLangEnumBridge errorMsg;

    private String errorNumbers;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<String> getRefreshCols() {
        return refreshCols;
    }

    public void setRefreshCols(List<String> refreshCols) {
        this.refreshCols = refreshCols;
    }

    public MultiLangEnumBridge getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(MultiLangEnumBridge errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorNumbers() {
        return errorNumbers;
    }

    public void setErrorNumbers(String errorNumbers) {
        this.errorNumbers = errorNumbers;
    }
}
