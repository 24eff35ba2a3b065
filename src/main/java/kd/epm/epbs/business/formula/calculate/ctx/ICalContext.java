package kd.epm.epbs.business.formula.calculate.ctx;

import java.util.List;
import java.util.function.Predicate;

import kd.epm.epbs.business.formula.calculate.CalculateService;
import kd.epm.epbs.business.formula.calculate.model.CalCommonDim;
import kd.epm.epbs.business.formula.calculate.model.ICollectResultHandle;
import kd.epm.epbs.business.formula.calculate.model.ICollectStableResultHandle;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.formulas.NestDataProvider;

/**
 * What a calculation runs in: the model, the organisation and the common dimensions fixed for it,
 * free properties, the provider of nested results, and the hooks callers plug in.
 */
public interface ICalContext {

    Object getProperty(String key);

    void setProperty(String key, Object value);

    NestDataProvider getNestDataProvider();

    void setNestDataProvider(NestDataProvider provider);

    /**
     * Called once for every formula parsed into the calculation; null when none is set.
     */
    IFormulaHandle getFormulaHandle();

    ICollectResultHandle getCollectResultHandle();

    /**
     * Formulas it accepts are left out of a collect calculation; null when none is set.
     */
    Predicate<IFormula> getCheckFormulaHandle();

    ICollectStableResultHandle getCollectStableResultHandle();

    CalculateService getCalculateService();

    long getModelId();

    long getOrgId();

    /**
     * Number of the organisation member in the main dimension (property "mainDim").
     */
    String getOrg();

    List<CalCommonDim> getCalCommonDims();

    /**
     * Hook run on each parsed formula.
     */
    interface IFormulaHandle {
        void handle(IFormula formula);
    }
}
