/*
 * ROUND formula: named "ROUND", marked Excel-supported, otherwise inheriting NormalFormula
 * behaviour.
 */
package kd.epm.epbs.business.rules.support.formulas;

public class ROUNDFormula extends NormalFormula {

    @Override
    public String getName() {
        return "ROUND";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
