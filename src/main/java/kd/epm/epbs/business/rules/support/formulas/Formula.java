package kd.epm.epbs.business.rules.support.formulas;

import java.util.Map;
import java.util.StringJoiner;

/**
 * Base of the formula models. A formula reads its result from the calculated results under its
 * key (by default its UUID). As text it is NAME(p1,p2,...); as rule script, text parameters are
 * single-quoted and nested formulas are converted in turn.
 */
public abstract class Formula implements IFormula {

    private String uuid;

    private ParamList paramList = new ParamList();

    private int calcLevel;

    private Object value;

    private Exception exception;

    private String logMsg;

    private String tipLogMsg;

    public abstract String getName();

    public void fillBack(Map<String, Object> result) {
        setValue(result.get(getKey()));
    }

    public String getKey() {
        return getUUID();
    }

    /**
     * Whether the formula is an Excel function the formula engine evaluates itself.
     */
    public boolean isExcelSupport() {
        return false;
    }

    /**
     * Whether the parameter at the index may be an expression rather than a plain value.
     */
    public boolean iSParamCanAccExp(int index) {
        return false;
    }

    /**
     * Adds a parameter and returns this formula, so calls can be chained.
     */
    public Formula paramItem(Object param) {
        paramList.add(new ParamItem(param));
        return this;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public ParamList getParamList() {
        return paramList;
    }

    @Override
    public void initParam(ParamList paramList) {
        this.paramList = paramList;
    }

    @Override
    public int getCalcLevel() {
        return calcLevel;
    }

    @Override
    public void setCalcLevel(int calcLevel) {
        this.calcLevel = calcLevel;
    }

    @Override
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean hasException() {
        return exception != null;
    }

    @Override
    public void setException(Exception e) {
        this.exception = e;
        this.value = e;
    }

    @Override
    public String getExceptionMsg() {
        return exception == null ? null : exception.getMessage();
    }

    @Override
    public String getLogMsg() {
        return logMsg;
    }

    public void setLogMsg(String logMsg) {
        this.logMsg = logMsg;
    }

    @Override
    public String getTipLogMsg() {
        return tipLogMsg;
    }

    public void setTipLogMsg(String tipLogMsg) {
        this.tipLogMsg = tipLogMsg;
    }

    @Override
    public String convertToRuleFormula() {
        StringJoiner joiner = new StringJoiner(",", getName() + "(", ")");
        for (ParamItem item : paramList) {
            Object p = item.getParam();
            if (p instanceof IFormula) {
                joiner.add(((IFormula) p).convertToRuleFormula());
            } else if (p instanceof String) {
                joiner.add("'" + ((String) p).replace("\\", "\\\\").replace("'", "\\'") + "'");
            } else {
                joiner.add(String.valueOf(p));
            }
        }
        return joiner.toString();
    }

    @Override
    public String toString() {
        StringJoiner joiner = new StringJoiner(",", getName() + "(", ")");
        paramList.forEach(p -> joiner.add(p.toString()));
        return joiner.toString();
    }
}
