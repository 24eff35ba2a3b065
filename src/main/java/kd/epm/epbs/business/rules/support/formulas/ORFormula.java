/*
 * OR formula, marked Excel-supported, exposing its name through the public NAME constant.
 */
package kd.epm.epbs.business.rules.support.formulas;

public class ORFormula extends NormalFormula {

    public final static String  NAME = "OR";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
