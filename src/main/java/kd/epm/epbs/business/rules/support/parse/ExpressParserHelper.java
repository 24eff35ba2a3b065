/*
 * Parses a formula expression into a pair holding a string and the list of formulas found in it. A
 * fresh parser and encoder are made on each call. If the first pass finds a ROUND or IF formula,
 * the expression is parsed again with the rule-specific parse. Any failure is logged and rethrown
 * as a KDBizException with the formula-expression error code.
 */
package kd.epm.epbs.business.rules.support.parse;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.common.error.CommonErrorCode;
import kd.epm.epbs.common.formula.EncoderService;
import kd.epm.epbs.common.util.Pair;

public class ExpressParserHelper {

    public static final Log LOG = LogFactory.getLog(ExpressParserHelper.class);

    public static Pair<String, List<IFormula>> parse(String expression, boolean replaceSpecialCharacter) {

        ExpressParser PARSER = new ExpressParser();

        EncoderService ENCODER_SERVICE = new EncoderService();

        // Turns each no-break space (U+00A0) into an ordinary space before parsing.
        if(replaceSpecialCharacter){
            expression = expression.replace('\u00A0', ' ');
        }
        try {
            Pair<String, List<IFormula>> parse = PARSER.parse(expression, ENCODER_SERVICE);
            boolean match = parse.p2.stream()
                    .anyMatch(fo -> fo.getName().equals("ROUND")
                            || fo.getName().equals("IF"));
            if (match) {
                // Clears the encoder so the second pass does not start from the state the first
                // pass left behind.
                ENCODER_SERVICE.reset();
                parse = PARSER.parseForRule(expression, ENCODER_SERVICE);
            }
            return parse;
        } catch (Exception e) {
            LOG.error("ExpressParserHelper： foumula parse error", e);
            throw new KDBizException(CommonErrorCode.FORMULA_EXPRESSION_ERROR.create(new Object[0]),
                    new Object[]{e});
        } finally {
            // Runs on success and on failure alike, so the encoder is always left reset.
            ENCODER_SERVICE.reset();
        }
    }

    /**
     * Same as the two-argument form, with no-break spaces kept as they are.
     */
    public static Pair<String, List<IFormula>> parse(String expression) {

        return parse(expression, false);
    }
}
