/*
 * Recursive-descent parser: each precedence level is one method that calls the next tighter level
 * for its operands, so or leads to and, comparison, additive, term, unary, postfix and primary,
 * and a bracket or a function argument starts again at or. A Parser holds the text and a single
 * cursor, pos, that every method advances. eat skips whitespace before each token, and parse
 * checks that only whitespace is left after the top expression. Any failure throws KDBizException
 * with the 1-based position where reading stopped.
 */
package kd.epm.epbs.common.formula;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.formula.expr.BinaryOperationExpr;
import kd.epm.epbs.common.formula.expr.BooleanExpr;
import kd.epm.epbs.common.formula.expr.Expression;
import kd.epm.epbs.common.formula.expr.FunctionExpr;
import kd.epm.epbs.common.formula.expr.IntExpr;
import kd.epm.epbs.common.formula.expr.NameExpr;
import kd.epm.epbs.common.formula.expr.NumberExpr;
import kd.epm.epbs.common.formula.expr.OperationType;
import kd.epm.epbs.common.formula.expr.StringExpr;
import kd.epm.epbs.common.formula.expr.UnaryOperationExpr;

/**
 * Parses Excel-style formula text into an expression tree.
 * <p>
 * From loosest to tightest: || ; &amp;&amp; ; comparisons = == &lt;&gt; != &lt; &lt;= &gt; &gt;= ;
 * + - and the text join &amp; ; * / ; prefix - + ! ; ^ (grouping from the right) ; postfix %.
 * Operands: numbers (a number followed by % stays one constant), text in double or single quotes
 * (backslash escapes the next character), TRUE/FALSE, names (letters, digits, _ $ . @ #, e.g.
 * A5, Entity.E01, BC10000), function calls name(p1,p2,...) and brackets.
 */
public class ExcelFormulaParserHelper {

    private ExcelFormulaParserHelper() {
    }

    public static Expression parse(String formula) {
        // A null formula is reported as an error at character 1 instead of failing inside the
        // parser.
        if (formula == null) {
            throw error(formula, 0);
        }
        Parser parser = new Parser(formula);
        Expression expr = parser.or();
        // Trailing whitespace is allowed, but anything else left over fails at its position: in
        // 1+2) the parser stops at pos 3, the bracket.
        parser.skip();
        if (parser.pos < formula.length()) {
            throw error(formula, parser.pos);
        }
        return expr;
    }

    private static KDBizException error(String formula, int pos) {
        // pos is 0-based and shown 1-based, so a failure at pos 3 reads as character 4.
        return new KDBizException(String.format(ResManager.loadKDString("公式“%1$s”在第%2$s个字符处有误。",
                "ExcelFormulaParserHelper_0", "epm-epbs-common"), formula, pos + 1));
    }

    private static class Parser {

        private final String s;

        /**
         * Index of the next unread character; it only moves forward.
         */
        private int pos;

        Parser(String s) {
            this.s = s;
        }

        void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        /**
         * Eats the token when it comes next and is not the start of one of the longer tokens.
         */
        boolean eat(String token, String... longer) {
            // Whitespace is skipped even when the token does not match, so pos already points past
            // it after a failed eat.
            skip();
            if (!s.startsWith(token, pos)) {
                return false;
            }
            // The longer-token check keeps & (join) from taking the first half of &&, and ! from
            // taking the first half of !=.
            for (String l : longer) {
                if (s.startsWith(l, pos)) {
                    return false;
                }
            }
            pos += token.length();
            return true;
        }

        Expression or() {
            Expression v = and();
            // Each pass wraps the tree built so far as the left operand, so a||b||c groups as
            // (a||b)||c.
            while (eat("||")) {
                v = new BinaryOperationExpr("||", OperationType.OR, v, and());
            }
            return v;
        }

        Expression and() {
            Expression v = comparison();
            while (eat("&&")) {
                v = new BinaryOperationExpr("&&", OperationType.AND, v, comparison());
            }
            return v;
        }

        Expression comparison() {
            Expression v = additive();
            while (true) {
                String op;
                int type;
                // Two-character operators are tried before their one-character prefixes, so <= is
                // not read as < followed by a stray =; = comes last so that == is not taken as a
                // single =.
                if (eat("==")) {
                    op = "==";
                    type = OperationType.EQ;
                } else if (eat("!=")) {
                    op = "!=";
                    type = OperationType.NE;
                } else if (eat("<>")) {
                    op = "<>";
                    type = OperationType.NE;
                } else if (eat("<=")) {
                    op = "<=";
                    type = OperationType.LE;
                } else if (eat(">=")) {
                    op = ">=";
                    type = OperationType.GE;
                } else if (eat("<")) {
                    op = "<";
                    type = OperationType.LT;
                } else if (eat(">")) {
                    op = ">";
                    type = OperationType.GT;
                } else if (eat("=")) {
                    op = "=";
                    type = OperationType.EQ;
                } else {
                    return v;
                }
                // Comparisons chain from the left: 1<2<3 becomes (1<2)<3.
                v = new BinaryOperationExpr(op, type, v, additive());
            }
        }

        Expression additive() {
            Expression v = term();
            while (true) {
                if (eat("+")) {
                    v = new BinaryOperationExpr("+", OperationType.ADD, v, term());
                } else if (eat("-")) {
                    v = new BinaryOperationExpr("-", OperationType.SUB, v, term());
                } else if (eat("&", "&&")) {
                    v = new BinaryOperationExpr("&", OperationType.CONCAT, v, term());
                } else {
                    return v;
                }
            }
        }

        Expression term() {
            Expression v = unary();
            while (true) {
                if (eat("*")) {
                    v = new BinaryOperationExpr("*", OperationType.MUL, v, unary());
                } else if (eat("/")) {
                    v = new BinaryOperationExpr("/", OperationType.DIV, v, unary());
                } else {
                    return v;
                }
            }
        }

        /**
         * Prefix signs recurse, so --1 nests two negations, and a prefix covers its whole operand
         * including any ^: -2^2 is -(2^2).
         */
        Expression unary() {
            if (eat("-")) {
                return new UnaryOperationExpr("-", OperationType.NEGATIVE, unary());
            }
            if (eat("+")) {
                return new UnaryOperationExpr("+", OperationType.POSITIVE, unary());
            }
            if (eat("!", "!=")) {
                return new UnaryOperationExpr("!", OperationType.NOT, unary());
            }
            Expression v = postfix();
            // The right side of ^ is parsed by unary again instead of a loop, which groups power
            // from the right: 2^3^2 is 2^(3^2), and 2^-1 is allowed.
            if (eat("^")) {
                v = new BinaryOperationExpr("^", OperationType.POWER, v, unary());
            }
            return v;
        }

        Expression postfix() {
            Expression v = primary();
            // Repeated % nest, so A1%% is a percent of a percent; a % that number already took is
            // not seen here.
            while (eat("%")) {
                v = new UnaryOperationExpr("%", OperationType.PERCENT, v);
            }
            return v;
        }

        Expression primary() {
            skip();
            // Reached when an operand is missing, e.g. at the end of 1+.
            if (pos >= s.length()) {
                throw error(s, pos);
            }
            char c = s.charAt(pos);
            if (c == '(') {
                pos++;
                Expression v = or();
                expect(")");
                return v;
            }
            if (c == '"' || c == '\'') {
                return string(c);
            }
            // A leading dot counts as a number only when a digit follows, so .5 is a number and a
            // lone dot is an error.
            if (Character.isDigit(c) || c == '.' && pos + 1 < s.length() && Character.isDigit(s.charAt(pos + 1))) {
                return number();
            }
            // Dots and @ may follow the first character, so Entity.E01 is read as one name.
            if (isNameStart(c)) {
                int start = pos;
                while (pos < s.length() && isNamePart(s.charAt(pos))) {
                    pos++;
                }
                String name = s.substring(start, pos);
                // A name followed by ( becomes a call even across whitespace, so TRUE() is a
                // function, not a boolean.
                if (eat("(")) {
                    return function(name);
                }
                // TRUE and FALSE match in any case and keep the case they were written in.
                if ("true".equalsIgnoreCase(name) || "false".equalsIgnoreCase(name)) {
                    return new BooleanExpr(name);
                }
                return new NameExpr(name);
            }
            throw error(s, pos);
        }

        Expression number() {
            int start = pos;
            boolean decimal = false;
            // Digits and dots are taken together without counting the dots; any dot makes the
            // constant decimal.
            while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                decimal |= s.charAt(pos) == '.';
                pos++;
            }
            // An exponent is taken only when E is followed by a digit, or by a sign and a digit,
            // so 2E3 and 2e-3 are numbers while in 2E the E is left for the next token.
            if (pos + 1 < s.length() && (s.charAt(pos) == 'E' || s.charAt(pos) == 'e')
                    && (Character.isDigit(s.charAt(pos + 1))
                    || (s.charAt(pos + 1) == '-' || s.charAt(pos + 1) == '+') && pos + 2 < s.length()
                    && Character.isDigit(s.charAt(pos + 2)))) {
                decimal = true;
                // Skips the E and its first digit or sign; the loop takes the remaining digits.
                pos += 2;
                while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
                    pos++;
                }
            }
            String text = s.substring(start, pos);
            // A % directly after the number, with no space, joins it: 50% is one NumberExpr even
            // for an integer, while 50 % becomes a percent node over IntExpr 50.
            if (pos < s.length() && s.charAt(pos) == '%') {
                pos++;
                return new NumberExpr(text + "%");
            }
            return decimal ? new NumberExpr(text) : new IntExpr(text);
        }

        /**
         * start marks the opening quote, so unclosed text is reported where it began.
         */
        Expression string(char quote) {
            int start = pos;
            StringBuilder sb = new StringBuilder();
            pos++;
            while (pos < s.length() && s.charAt(pos) != quote) {
                // A backslash drops itself and keeps the next character, so 'it\'s' holds it's and
                // an escaped quote does not end the text.
                if (s.charAt(pos) == '\\' && pos + 1 < s.length()) {
                    pos++;
                }
                sb.append(s.charAt(pos++));
            }
            if (pos >= s.length()) {
                throw error(s, start);
            }
            pos++;
            return new StringExpr(sb.toString(), quote);
        }

        Expression function(String name) {
            List<Expression> parameters = new ArrayList<>(4);
            // An immediate ) gives a call without parameters; otherwise each parameter is a full
            // expression, so f(1,) fails on the missing operand after the comma.
            if (!eat(")")) {
                do {
                    parameters.add(or());
                } while (eat(","));
                expect(")");
            }
            return new FunctionExpr(name, parameters);
        }

        void expect(String token) {
            if (!eat(token)) {
                throw error(s, pos);
            }
        }

        /**
         * # and $ may start a name; digits, dots and @ may only follow.
         */
        static boolean isNameStart(char c) {
            return Character.isLetter(c) || c == '_' || c == '$' || c == '#';
        }

        static boolean isNamePart(char c) {
            return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == '.' || c == '@';
        }
    }
}
