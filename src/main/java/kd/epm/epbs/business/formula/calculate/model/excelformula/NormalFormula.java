package kd.epm.epbs.business.formula.calculate.model.excelformula;

import java.util.Map;

import kd.epm.epbs.business.rules.support.formulas.Formula;

/**
 * Each formula stores and reads its result under its own UUID, so formulas with equal text never
 * share a slot.
 */
public abstract class NormalFormula extends Formula {

    @Override
    public void fillBack(Map<String, Object> result) {
        // A missing entry sets the value to null.
        setValue(result.get(getKey()));
    }

    @Override
    public String getKey() {
        return this.getUUID();
    }

}
