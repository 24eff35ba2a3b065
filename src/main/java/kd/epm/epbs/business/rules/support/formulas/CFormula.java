package kd.epm.epbs.business.rules.support.formulas;

/**
 * Reads the values of a business model: C(model, dim@member,...), or C(dim@member,...) for the current one.
 */
public class CFormula extends Formula {

    public static final String NAME = "C";

    @Override
    public String getName() {
        return NAME;
    }
}
