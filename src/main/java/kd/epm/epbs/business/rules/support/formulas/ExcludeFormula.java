package kd.epm.epbs.business.rules.support.formulas;

/**
 * Members a scope excludes: the dimension, then its member terms.
 */
public class ExcludeFormula extends Formula {

    public static final String NAME = "EXCLUDE";

    @Override
    public String getName() {
        return NAME;
    }
}
