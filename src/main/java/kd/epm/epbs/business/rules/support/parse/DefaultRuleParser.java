/*
 * Singleton RuleParser that delegates to ExpressParserHelper with its flag set to true and reports
 * any failure as a business exception.
 */
package kd.epm.epbs.business.rules.support.parse;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.rules.api.RuleParser;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.common.error.CommonErrorCode;
import kd.epm.epbs.common.util.Pair;

public class DefaultRuleParser implements RuleParser {

	private static final RuleParser RULE_PARSER = new DefaultRuleParser();

	private DefaultRuleParser() {}

	public static RuleParser getInstance() {
		return RULE_PARSER;
	}

	@Override
	public Pair<String, List<IFormula>> parse(String expression) {
		try {
			return ExpressParserHelper.parse(expression, true);
		} catch (Exception e) {
			// Every exception, unchecked ones included, becomes FORMULA_PARSE_ERROR; the original
			// cause is not attached.
			throw new KDBizException(CommonErrorCode.FORMULA_PARSE_ERROR.create());
		}
	}

}
