/*
 * Parses and evaluates formula text in a single recursive-descent pass, each level calling the
 * next tighter one: || over &&, then comparisons, then & + -, then * /, then signs, ! and ^, then
 * postfix %, then literals, names and calls. eval drives a Parser over the text and refuses
 * trailing input. Function arguments are stored as text spans and each is parsed by a fresh Parser
 * when it is used. Division by zero, pow failures and Exceptions returned by the resolver travel
 * as ErrorValue, which IFERROR catches and evalOrError turns into a returned Exception. Syntax
 * errors throw IllegalArgumentException instead.
 */
package kd.epm.epbs.business.computing.fel;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Evaluates formula text: numbers, quoted strings, true/false, names, + - * / ^ %, the text join
 * &, comparisons (= == != <> < <= > >=), && || !, brackets and the functions IF, AND, OR, NOT,
 * ABS, ROUND, MAX, MIN, SUM and IFERROR. Numbers are computed as BigDecimal. Names are looked up
 * through the resolver; a name it does not know is an error, and a null value counts as 0 in
 * arithmetic. An Exception met as a value travels up as the result unless IFERROR catches it.
 */
public class FelEngine {

    /**
     * Shared engine for text without names.
     */
    public static final FelEngine instance = new FelEngine(null);

    /**
     * DECIMAL128 keeps 34 significant digits, so 1/3 yields 0.333… of 34 digits rather than the
     * exception an exact BigDecimal.divide throws for a non-terminating result.
     */
    private static final MathContext MC = MathContext.DECIMAL128;

    /**
     * Null leaves the engine without names, so any name fails; an Exception it returns becomes an
     * ErrorValue.
     */
    private final Function<String, Object> resolver;

    public FelEngine(Function<String, Object> resolver) {
        this.resolver = resolver;
    }

    /**
     * Whitespace is the only thing allowed after the expression, so "1 2" fails at '2'; null text
     * is read as empty and fails with Unexpected end.
     */
    public Object eval(String express) {
        Parser parser = new Parser(express);
        Object v = parser.expr();
        parser.skip();
        if (parser.pos < parser.s.length()) {
            throw new IllegalArgumentException("Unexpected '" + parser.s.substring(parser.pos) + "' in: " + express);
        }
        return v;
    }

    /**
     * Carries an Exception that stands as a value through the evaluation.
     */
    private static class ErrorValue extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final Exception error;

        ErrorValue(Exception error) {
            // With suppression and the stack trace disabled the carrier is cheap to throw; it
            // keeps only the wrapped Exception's message.
            super(error.getMessage(), null, false, false);
            this.error = error;
        }
    }

    /**
     * An inner class, so that name lookups reach the engine's resolver, including from the parsers
     * that arg creates.
     */
    private class Parser {
        private final String s;
        /**
         * Index of the next unread character.
         */
        private int pos;

        Parser(String s) {
            this.s = s == null ? "" : s;
        }

        void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        /**
         * Matches only the exact token after whitespace, so callers try longer tokens first: "=="
         * before "=", "<=" before "<".
         */
        boolean eat(String token) {
            skip();
            if (s.startsWith(token, pos)) {
                pos += token.length();
                return true;
            }
            return false;
        }

        /**
         * Both sides are evaluated before combining, so, unlike OR(), an error on the right still
         * propagates when the left is true.
         */
        Object expr() {
            Object v = and();
            while (eat("||")) {
                Object r = and();
                v = bool(v) || bool(r);
            }
            return v;
        }

        /**
         * Like ||, no short-circuit: the right side is always evaluated.
         */
        Object and() {
            Object v = comparison();
            while (eat("&&")) {
                Object r = comparison();
                v = bool(v) && bool(r);
            }
            return v;
        }

        /**
         * Comparisons chain on the previous result: 1<2<3 compares true with 3, which compare
         * settles through bool as equal, so the whole is false.
         */
        Object comparison() {
            Object v = additive();
            while (true) {
                String op;
                if (eat("==")) {
                    op = "=";
                } else if (eat("!=") || eat("<>")) {
                    op = "!=";
                } else if (eat("<=")) {
                    op = "<=";
                } else if (eat(">=")) {
                    op = ">=";
                } else if (eat("<")) {
                    op = "<";
                } else if (eat(">")) {
                    op = ">";
                } else if (eat("=")) {
                    op = "=";
                } else {
                    return v;
                }
                Object r = additive();
                int c = compare(v, r);
                switch (op) {
                    case "=":
                        v = c == 0;
                        break;
                    case "!=":
                        v = c != 0;
                        break;
                    case "<=":
                        v = c <= 0;
                        break;
                    case ">=":
                        v = c >= 0;
                        break;
                    case "<":
                        v = c < 0;
                        break;
                    default:
                        v = c > 0;
                }
            }
        }

        Object additive() {
            Object v = term();
            while (true) {
                skip();
                // A lone & joins text, leaving && to and(): "a" & 1.50 gives "a1.5" because text
                // strips trailing zeros.
                if (pos < s.length() && s.charAt(pos) == '&' && !s.startsWith("&&", pos)) {
                    pos++;
                    Object r = term();
                    v = text(v) + text(r);
                } else if (eat("+")) {
                    v = num(v).add(num(term()), MC);
                } else if (s.startsWith("-", pos)) {
                    pos++;
                    v = num(v).subtract(num(term()), MC);
                } else {
                    return v;
                }
            }
        }

        Object term() {
            Object v = unary();
            while (true) {
                if (eat("*")) {
                    v = num(v).multiply(num(unary()), MC);
                } else if (eat("/")) {
                    BigDecimal d = num(unary());
                    // Raised as ErrorValue so IFERROR can replace it.
                    if (d.signum() == 0) {
                        throw new ErrorValue(new ArithmeticException("Division by zero"));
                    }
                    v = num(v).divide(d, MC);
                } else {
                    return v;
                }
            }
        }

        Object unary() {
            // Minus binds looser than ^: -2^2 parses 2^2 first and gives -4.
            if (eat("-")) {
                return num(unary()).negate();
            }
            if (eat("+")) {
                return num(unary());
            }
            skip();
            // ! negates only when not followed by =, which comparison reads as !=.
            if (pos < s.length() && s.charAt(pos) == '!' && !s.startsWith("!=", pos)) {
                pos++;
                return !bool(unary());
            }
            Object v = postfix();
            // The exponent is read by unary, so ^ groups rightward: 2^3^2 is 2^9 = 512.
            if (eat("^")) {
                v = pow(num(v), num(unary()));
            }
            return v;
        }

        Object postfix() {
            Object v = primary();
            // Each % divides by 100: 50% is 0.5, 50%% is 0.005.
            while (eat("%")) {
                v = num(v).divide(BigDecimal.valueOf(100), MC);
            }
            return v;
        }

        Object primary() {
            skip();
            if (pos >= s.length()) {
                throw new IllegalArgumentException("Unexpected end of: " + s);
            }
            char c = s.charAt(pos);
            if (c == '(') {
                pos++;
                Object v = expr();
                expect(")");
                return v;
            }
            if (c == '"' || c == '\'') {
                return string(c);
            }
            // E or e counts as an exponent only when a digit or sign follows, so 1e5 gives 1E+5
            // while 2e leaves the e unread.
            if (Character.isDigit(c) || c == '.') {
                int start = pos;
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                    pos++;
                }
                if (pos < s.length() && (s.charAt(pos) == 'E' || s.charAt(pos) == 'e')
                        && pos + 1 < s.length() && (Character.isDigit(s.charAt(pos + 1)) || s.charAt(pos + 1) == '-' || s.charAt(pos + 1) == '+')) {
                    pos += 2;
                    while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
                        pos++;
                    }
                }
                return new BigDecimal(s.substring(start, pos));
            }
            if (Character.isLetter(c) || c == '_' || c == '$') {
                int start = pos;
                // Dots belong to names, so a.b reaches the resolver as one name.
                while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_' || s.charAt(pos) == '$' || s.charAt(pos) == '.')) {
                    pos++;
                }
                String name = s.substring(start, pos);
                // eat skips whitespace, so "IF (" is still a call.
                if (eat("(")) {
                    return function(name);
                }
                // true and false match in any case and never reach the resolver.
                if ("true".equalsIgnoreCase(name)) {
                    return Boolean.TRUE;
                }
                if ("false".equalsIgnoreCase(name)) {
                    return Boolean.FALSE;
                }
                return variable(name);
            }
            throw new IllegalArgumentException("Unexpected '" + c + "' in: " + s);
        }

        /**
         * A backslash takes the next character literally, so 'it\'s' gives it's.
         */
        String string(char quote) {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (pos < s.length() && s.charAt(pos) != quote) {
                if (s.charAt(pos) == '\\' && pos + 1 < s.length()) {
                    pos++;
                }
                sb.append(s.charAt(pos++));
            }
            if (pos >= s.length()) {
                throw new IllegalArgumentException("Unclosed string in: " + s);
            }
            pos++;
            return sb.toString();
        }

        void expect(String token) {
            if (!eat(token)) {
                throw new IllegalArgumentException("Expected '" + token + "' in: " + s);
            }
        }

        /**
         * Arguments are read as text spans first, so IF and IFERROR evaluate only what they need.
         */
        Object function(String name) {
            List<int[]> args = new ArrayList<>(4);
            skip();
            if (!eat(")")) {
                do {
                    int start = pos;
                    skipExpr();
                    args.add(new int[]{start, pos});
                } while (eat(","));
                expect(")");
            }
            int end = pos;
            Object result;
            switch (name.toUpperCase(Locale.ENGLISH)) {
                case "IF":
                    // A false condition without a third argument yields FALSE.
                    result = bool(arg(args, 0)) ? arg(args, 1) : (args.size() > 2 ? arg(args, 2) : Boolean.FALSE);
                    break;
                case "IFERROR":
                    // Both a returned Exception and a thrown ErrorValue select the fallback;
                    // IllegalArgumentException from syntax or an unknown name, and
                    // NumberFormatException from unparsable text, pass through.
                    try {
                        result = arg(args, 0);
                        if (result instanceof Exception) {
                            result = arg(args, 1);
                        }
                    } catch (ErrorValue e) {
                        result = arg(args, 1);
                    }
                    break;
                case "AND":
                    result = Boolean.TRUE;
                    // Stops at the first false, leaving later arguments unevaluated; AND() is
                    // TRUE.
                    for (int i = 0; i < args.size() && (Boolean) result; i++) {
                        result = bool(arg(args, i));
                    }
                    break;
                case "OR":
                    result = Boolean.FALSE;
                    // Stops at the first true; OR() is FALSE.
                    for (int i = 0; i < args.size() && !(Boolean) result; i++) {
                        result = bool(arg(args, i));
                    }
                    break;
                case "NOT":
                    result = !bool(arg(args, 0));
                    break;
                case "ABS":
                    result = num(arg(args, 0)).abs();
                    break;
                case "ROUND":
                    // HALF_UP rounds halves away from zero, default scale 0: ROUND(2.5) is 3,
                    // ROUND(-2.5) is -3, ROUND(1.235,2) is 1.24.
                    result = num(arg(args, 0)).setScale(args.size() > 1 ? num(arg(args, 1)).intValue() : 0, RoundingMode.HALF_UP);
                    break;
                case "MAX":
                case "MIN":
                case "SUM":
                    // The first argument seeds the accumulator; no arguments give 0, and a null
                    // argument counts as 0, so MAX(-1,x) with null x is 0.
                    BigDecimal acc = null;
                    for (int i = 0; i < args.size(); i++) {
                        BigDecimal v = num(arg(args, i));
                        if (acc == null) {
                            acc = v;
                        } else if ("SUM".equalsIgnoreCase(name)) {
                            acc = acc.add(v, MC);
                        } else if ("MAX".equalsIgnoreCase(name)) {
                            acc = acc.max(v);
                        } else {
                            acc = acc.min(v);
                        }
                    }
                    result = acc == null ? BigDecimal.ZERO : acc;
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported function: " + name);
            }
            pos = end;
            return result;
        }

        /**
         * Each call re-parses the span, so an argument used twice is evaluated twice.
         */
        Object arg(List<int[]> args, int index) {
            if (index >= args.size()) {
                throw new IllegalArgumentException("Missing argument " + (index + 1) + " in: " + s);
            }
            int[] span = args.get(index);
            Parser p = new Parser(s.substring(span[0], span[1]));
            Object v = p.expr();
            p.skip();
            if (p.pos < p.s.length()) {
                throw new IllegalArgumentException("Unexpected '" + p.s.substring(p.pos) + "' in: " + s);
            }
            return v;
        }

        /**
         * Moves past one argument: up to the next comma or closing bracket at depth 0.
         */
        void skipExpr() {
            // Quoted text is passed over by string, so a comma or bracket inside quotes never ends
            // the argument; depth keeps SUM(1,MAX(2,3)) as one span.
            int depth = 0;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c == '"' || c == '\'') {
                    string(c);
                    continue;
                }
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    if (depth == 0) {
                        return;
                    }
                    depth--;
                } else if (c == ',' && depth == 0) {
                    return;
                }
                pos++;
            }
        }

        Object variable(String name) {
            // Without a resolver, as in instance, a name raises IllegalArgumentException, which
            // IFERROR does not catch.
            if (resolver == null) {
                throw new IllegalArgumentException("Unknown name: " + name);
            }
            Object v = resolver.apply(name);
            // Thrown as ErrorValue so IFERROR or evalOrError can catch it.
            if (v instanceof Exception) {
                throw new ErrorValue((Exception) v);
            }
            return v;
        }
    }

    /**
     * null and blank text are 0, true is 1, false is 0; other text is trimmed and parsed, so " 12
     * " is 12 and "abc" throws NumberFormatException.
     */
    private static BigDecimal num(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = v.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    /**
     * Numbers and null are true when non-zero; text goes through Boolean.parseBoolean, so "TRUE"
     * is true but "1" and "yes" are false.
     */
    private static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number || v == null) {
            return num(v).signum() != 0;
        }
        return Boolean.parseBoolean(v.toString().trim());
    }

    /**
     * BigDecimal prints in plain form without trailing zeros: 2.50 gives "2.5", 1E+3 gives "1000".
     */
    private static String text(Object v) {
        if (v == null) {
            return "";
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v.toString();
    }

    /**
     * "10" > 9 holds numerically, a Boolean on either side turns both into booleans, and otherwise
     * text compares lexicographically, so "10" < "9a"; null equals "" as both print empty.
     */
    private static int compare(Object a, Object b) {
        if (isNumeric(a) && isNumeric(b)) {
            return num(a).compareTo(num(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        return text(a).compareTo(text(b));
    }

    private static BigDecimal pow(BigDecimal base, BigDecimal exp) {
        try {
            // Whole exponents up to 999999999 in size use BigDecimal.pow under MC, so 2^-1 is 0.5;
            // others use double, so 4^0.5 is 2.0, while (-8)^0.5 gives NaN and 0^-1 fails, both
            // becoming ErrorValue.
            if (exp.stripTrailingZeros().scale() <= 0 && exp.abs().compareTo(BigDecimal.valueOf(999999999)) <= 0) {
                return base.pow(exp.intValueExact(), MC);
            }
            return BigDecimal.valueOf(Math.pow(base.doubleValue(), exp.doubleValue()));
        } catch (ArithmeticException | NumberFormatException e) {
            throw new ErrorValue(e);
        }
    }

    /**
     * null counts as numeric, Boolean does not, and a String only when it parses after trimming.
     */
    private static boolean isNumeric(Object v) {
        if (v == null || v instanceof Number) {
            return true;
        }
        if (v instanceof String) {
            try {
                new BigDecimal(((String) v).trim());
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Evaluation that returns an Exception met as a value instead of throwing it.
     */
    public Object evalOrError(String express) {
        // Only ErrorValue is turned into its Exception; syntax errors still throw.
        try {
            return eval(express);
        } catch (ErrorValue e) {
            return e.error;
        }
    }
}
