package kd.epm.epbs.business.rules.support.formulas;

import kd.epm.epbs.business.formula.calculate.CalculateService;

/**
 * Gives the raw results of a calculation by name: a formula's value by its UUID, or the queue
 * standing for a cell reference.
 */
public class NestDataProvider {

    private final CalculateService calculateService;

    public NestDataProvider(CalculateService calculateService) {
        this.calculateService = calculateService;
    }

    public Object getOriginal(String name) {
        return calculateService.getResultMap().get(name);
    }
}
