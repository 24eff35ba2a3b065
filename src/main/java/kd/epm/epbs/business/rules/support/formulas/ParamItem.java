package kd.epm.epbs.business.rules.support.formulas;

/**
 * One parameter of a formula: text, a parsed expression or a nested formula.
 */
public class ParamItem {

    private Object param;

    public ParamItem(Object param) {
        this.param = param;
    }

    public Object getParam() {
        return param;
    }

    /**
     * Replaces the parameter in place.
     */
    public void fixParam(Object param) {
        this.param = param;
    }

    @Override
    public String toString() {
        return param == null ? "" : param.toString();
    }
}
