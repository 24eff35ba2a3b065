package kd.epm.epbs.business.formula.calculate.model.excelformula;

/**
 * Excel ABS function; its result is read back by UUID, as in NormalFormula.
 */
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
