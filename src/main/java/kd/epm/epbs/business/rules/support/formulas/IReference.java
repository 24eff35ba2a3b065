/*
 * Functional interface asking whether every cell a formula refers to has been calculated; a
 * default helper checks one cell in the context's nested data provider.
 */
package kd.epm.epbs.business.rules.support.formulas;

import kd.epm.epbs.business.formula.calculate.ctx.ICalContext;
import kd.epm.epbs.business.formula.calculate.refrence.CalcQueue;

@FunctionalInterface
public interface IReference {

    /**
     * Only a CalcQueue not yet calculated counts as pending; any other original value, null
     * included, counts as done.
     */
    default boolean hasCalcRefCell(ICalContext iCalContext, String cellName) {
        Object v = iCalContext.getNestDataProvider().getOriginal(cellName);
        if (v instanceof CalcQueue && !CalcQueue.class.cast(v).isHasCalc()) {
            return false;
        }
        return true;
    }

    boolean hasCalcAllRefCell(ICalContext iCalContext);
}
