package kd.epm.epbs.business.rules.support.formulas;

/**
 * One member term of a scope: view, member number, range and member type.
 */
public class DimMemberFormula extends Formula {

    public static final String NAME = "DIMMEMBER";

    @Override
    public String getName() {
        return NAME;
    }
}
