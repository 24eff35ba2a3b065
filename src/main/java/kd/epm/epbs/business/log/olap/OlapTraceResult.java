/*
 * Mutable result of a cell trace query: the caller fills the records, the next-page token and an
 * error message through setters, and each field stays null until it is set.
 */
package kd.epm.epbs.business.log.olap;

import java.util.List;

/**
 * 单元格追溯查询结果：历史记录、下一页标记、错误信息
 */
public class OlapTraceResult {

    private List<TransactionTraceInfo> infoList;

    /**
     * Null when no token was set, so a caller cannot tell a last page from an unfilled result by
     * this field alone.
     */
    private String nextToken;

    private String error;

    public List<TransactionTraceInfo> getInfoList() {
        return infoList;
    }

    public void setInfoList(List<TransactionTraceInfo> infoList) {
        this.infoList = infoList;
    }

    public String getNextToken() {
        return nextToken;
    }

    public void setNextToken(String nextToken) {
        this.nextToken = nextToken;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
