package kd.epm.epbs.business.rules.support.formulas;

/**
 * The scope of a rule: the include and exclude terms of its dimensions.
 */
public class ScopeFormula extends Formula {

    public static final String NAME = "SCOPE";

    @Override
    public String getName() {
        return NAME;
    }
}
