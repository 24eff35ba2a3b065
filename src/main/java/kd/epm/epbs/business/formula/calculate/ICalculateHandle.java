package kd.epm.epbs.business.formula.calculate;

import java.util.List;

import kd.epm.epbs.business.formula.calculate.ctx.ICalContext;

/**
 * Calculates a batch of formulas of one name in a context.
 */
public interface ICalculateHandle<T> {

    void initEvn(ICalContext ctx, List<T> formulas);

    void calculate();
}
