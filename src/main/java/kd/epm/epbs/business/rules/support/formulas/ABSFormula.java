/*
 * ABS formula: named "ABS", marked Excel-supported, otherwise inheriting NormalFormula behaviour.
 */
package kd.epm.epbs.business.rules.support.formulas;

public class ABSFormula extends NormalFormula{

    @Override
    public String getName() {
        return "ABS";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
