// Stand-in for the platform's formula engine: evaluates an Excel-style formula of literals
// (numbers, 'text' or "text", TRUE/FALSE, bare words as text), comparisons (= <> != < > <= >=),
// + - * / & and parentheses, and the functions AND, OR, NOT and IF. Text compares without case.
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.exception.KDException;

public class FormulaEngine {
    private final String text;
    private int pos;

    private FormulaEngine(String text) {
        this.text = text;
    }

    public static Object execExcelFormula(String formula) {
        String f = formula.trim();
        if (f.startsWith("=")) {
            f = f.substring(1);
        }
        FormulaEngine e = new FormulaEngine(f);
        Object v = e.comparison();
        e.skip();
        if (e.pos < e.text.length()) {
            throw new KDException("Formula " + formula + " cannot be read at " + e.pos + ".");
        }
        return v;
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private boolean eat(String s) {
        skip();
        if (text.startsWith(s, pos)) {
            pos += s.length();
            return true;
        }
        return false;
    }

    private Object comparison() {
        Object l = additive();
        for (String op : new String[]{"<>", "!=", "<=", ">=", "==", "=", "<", ">"}) {
            if (eat(op)) {
                int c = compare(l, additive());
                switch (op) {
                    case "<>":
                    case "!=":
                        return c != 0;
                    case "<=":
                        return c <= 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    case ">":
                        return c > 0;
                    default:
                        return c == 0;
                }
            }
        }
        return l;
    }

    private static int compare(Object l, Object r) {
        if (l instanceof BigDecimal && r instanceof BigDecimal) {
            return ((BigDecimal) l).compareTo((BigDecimal) r);
        }
        return String.valueOf(l == null ? "" : l).compareToIgnoreCase(String.valueOf(r == null ? "" : r));
    }

    private Object additive() {
        Object v = multiplicative();
        while (true) {
            if (eat("&")) {
                v = String.valueOf(v) + multiplicative();
            } else if (eat("+")) {
                v = number(v).add(number(multiplicative()));
            } else if (eat("-")) {
                v = number(v).subtract(number(multiplicative()));
            } else {
                return v;
            }
        }
    }

    private Object multiplicative() {
        Object v = unary();
        while (true) {
            if (eat("*")) {
                v = number(v).multiply(number(unary()));
            } else if (eat("/")) {
                v = number(v).divide(number(unary()), MathContext.DECIMAL128);
            } else {
                return v;
            }
        }
    }

    private Object unary() {
        if (eat("-")) {
            return number(unary()).negate();
        }
        return primary();
    }

    private Object primary() {
        skip();
        if (pos >= text.length()) {
            throw new KDException("Formula " + text + " ends too early.");
        }
        char c = text.charAt(pos);
        if (eat("(")) {
            Object v = comparison();
            eat(")");
            return v;
        }
        if (c == '\'' || c == '"') {
            int end = text.indexOf(c, pos + 1);
            if (end < 0) {
                end = text.length();
            }
            String s = text.substring(pos + 1, end);
            pos = Math.min(end + 1, text.length());
            return s;
        }
        int start = pos;
        if (Character.isDigit(c) || c == '.') {
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            return new BigDecimal(text.substring(start, pos));
        }
        while (pos < text.length() && "()=<>!&+-*/,\"' \t".indexOf(text.charAt(pos)) < 0) {
            pos++;
        }
        String word = text.substring(start, pos);
        skip();
        if (pos < text.length() && text.charAt(pos) == '(') {
            pos++;
            return function(word.toUpperCase(Locale.ENGLISH));
        }
        if ("TRUE".equalsIgnoreCase(word)) {
            return Boolean.TRUE;
        }
        if ("FALSE".equalsIgnoreCase(word)) {
            return Boolean.FALSE;
        }
        return word;
    }

    private Object function(String name) {
        List<Object> args = new ArrayList<>();
        if (!eat(")")) {
            do {
                args.add(comparison());
            } while (eat(","));
            eat(")");
        }
        switch (name) {
            case "AND":
                return args.stream().allMatch(FormulaEngine::truth);
            case "OR":
                return args.stream().anyMatch(FormulaEngine::truth);
            case "NOT":
                return !truth(args.get(0));
            case "IF":
                return truth(args.get(0)) ? args.get(1) : args.size() > 2 ? args.get(2) : Boolean.FALSE;
            default:
                throw new KDException("Formula function " + name + " is not supported.");
        }
    }

    private static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).signum() != 0;
        }
        return "TRUE".equalsIgnoreCase(String.valueOf(v));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(String.valueOf(v).trim());
    }
}
