package kd.epm.epbs.business.rules.support.formulas;

/**
 * Members a scope includes: the dimension, then its member terms.
 */
public class IncludeFormula extends Formula {

    public static final String NAME = "INCLUDE";

    @Override
    public String getName() {
        return NAME;
    }
}
