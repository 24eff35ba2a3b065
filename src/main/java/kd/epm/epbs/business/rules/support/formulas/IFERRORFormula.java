/*
 * IFERROR formula, marked Excel-supported, whose iSParamCanAccExp answers true for the first
 * parameter.
 */
package kd.epm.epbs.business.rules.support.formulas;

public class IFERRORFormula extends NormalFormula {


    @Override
    public String getName() {
        return "IFERROR";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }

    /**
     * Index 0 answers true; every other index defers to the parent's rule.
     */
    @Override
    public boolean iSParamCanAccExp(int index) {
        if (index == 0) {
            return true;
        }
        return super.iSParamCanAccExp(index);
    }
}
