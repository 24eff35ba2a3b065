/*
 * Callback receiving each collected calculation result together with its packed key, formula and
 * context.
 */
package kd.epm.epbs.business.formula.calculate.model;

import kd.epm.epbs.business.formula.calculate.ctx.ICalContext;
import kd.epm.epbs.business.formula.calculate.model.key.IPackKey;
import kd.epm.epbs.business.rules.support.formulas.IFormula;

public interface ICollectResultHandle {

    void handle(Object result, IPackKey queryFormatOut, IFormula tempFormula, ICalContext tempCtx);

    /**
     * No-op by default, so implementers must override only the four-argument handle.
     */
    default void handle(IFormula formula, ICalContext calContext){

    }
}
