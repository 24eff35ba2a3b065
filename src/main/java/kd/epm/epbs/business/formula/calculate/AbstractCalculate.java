package kd.epm.epbs.business.formula.calculate;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.formula.calculate.ctx.ICalContext;
import kd.epm.epbs.business.rules.support.formulas.IFormula;

/**
 * Base of the calculate handles: keeps the context and the formulas, lets the subclass prepare
 * them (initFormula) and then calculate them (execCalculate). A failure is recorded on every
 * formula of the batch, so the other batches still run.
 */
public abstract class AbstractCalculate<T extends IFormula> implements ICalculateHandle<T> {

    protected final Log log = LogFactory.getLog(getClass());

    protected List<T> originalFormulas;

    protected ICalContext _ctx;

    @Override
    public void initEvn(ICalContext ctx, List<T> formulas) {
        this._ctx = ctx;
        this.originalFormulas = formulas;
    }

    @Override
    public void calculate() {
        try {
            initFormula();
            execCalculate(originalFormulas);
        } catch (Exception e) {
            log.error("formula calculate error", e);
            originalFormulas.forEach(f -> f.setException(e));
        }
    }

    protected abstract void execCalculate(List<T> formulas);

    protected abstract void initFormula();
}
