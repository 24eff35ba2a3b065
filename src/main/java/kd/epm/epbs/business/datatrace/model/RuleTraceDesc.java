/*
 * Holds one rule trace entry as a plain bean. The setters store values as given, so the exps array
 * stays shared with the caller, and rowNum reads 0 until set.
 */
package kd.epm.epbs.business.datatrace.model;

/**
 * 规则追溯描述：执行范围、表达式、规则代码及行号
 */
public class RuleTraceDesc {

    /**
     * 执行范围，每个过滤维度一行，如 "X.in(a,b)"
     */
    private String scope;

    /**
     * 表达式，"左值=表达式"
     */
    private String[] exps;

    /**
     * 规则代码片段
     */
    private String code;

    /**
     * 规则代码起始行号
     */
    private int rowNum;

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String[] getExps() {
        return exps;
    }

    public void setExps(String[] exps) {
        this.exps = exps;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Returns 0 when no row number was set, since the field is a primitive int.
     */
    public int getRowNum() {
        return rowNum;
    }

    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
    }
}
