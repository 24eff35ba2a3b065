package kd.epm.epbs.business.rules.api;

import java.util.List;

import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.common.util.Pair;

/**
 * Parses a rule expression into its encoded text and the formulas found in it.
 */
public interface RuleParser {

    Pair<String, List<IFormula>> parse(String expression);
}
