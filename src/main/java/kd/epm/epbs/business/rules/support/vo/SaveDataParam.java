package kd.epm.epbs.business.rules.support.vo;

import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.support.parse.ExpressParserHelper;

/**
 * One equation a rule saves, "target = source", and whether it reads data through C(...).
 */
public class SaveDataParam {

    private final String expression;

    private Boolean hasCFunction;

    public SaveDataParam(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

    /**
     * Parses the expression once and looks for a C call at any depth.
     */
    public boolean hasCFunction() {
        if (hasCFunction == null) {
            hasCFunction = ExpressParserHelper.parse(expression).p2.stream()
                    .anyMatch(f -> RuleUtil.findFormula("C", f).findAny().isPresent());
        }
        return hasCFunction;
    }
}
