// Part of the OLAP server stand-in: parses and evaluates the right side of a computing assignment.
package kd.bos.olap.dataSources;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Grammar: numbers, null, + - * / with the usual precedence, unary minus, parentheses, and the
 * calls v('Dim@M,...') (a cell of the cube being computed), cube('C','Dim@M,...') (a cell of cube
 * C), ROUND(x, n) and ABS(x). Quotes may be single or double. A missing cell is null; in + - * /
 * a null operand counts as 0 unless both are null, and a division by zero gives null.
 */
final class FelExpression {

    /** A cell reference: the cube (null for the one being computed) and its Dim@Member list. */
    static final class Ref {
        final String cube;
        final String spec;

        Ref(String cube, String spec) {
            this.cube = cube;
            this.spec = spec;
        }
    }

    private interface Node {
        BigDecimal eval(Function<Ref, BigDecimal> cells);
    }

    private final String text;
    private int pos;
    private final List<Ref> refs = new ArrayList<>();
    private final Node root;

    private FelExpression(String text) {
        this.text = text;
        this.root = parseExpr();
        skipSpaces();
        if (pos < text.length()) {
            throw error("unexpected '" + text.charAt(pos) + "'");
        }
    }

    static FelExpression parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalArgumentException("empty expression");
        }
        return new FelExpression(text);
    }

    List<Ref> getRefs() {
        return refs;
    }

    boolean isNullLiteral() {
        return "null".equalsIgnoreCase(text.trim());
    }

    BigDecimal eval(Function<Ref, BigDecimal> cells) {
        return root.eval(cells);
    }

    private Node parseExpr() {
        Node left = parseTerm();
        while (true) {
            skipSpaces();
            if (peek('+') || peek('-')) {
                char op = text.charAt(pos++);
                Node l = left;
                Node r = parseTerm();
                left = c -> arithmetic(op, l.eval(c), r.eval(c));
            } else {
                return left;
            }
        }
    }

    private Node parseTerm() {
        Node left = parseUnary();
        while (true) {
            skipSpaces();
            if (peek('*') || peek('/')) {
                char op = text.charAt(pos++);
                Node l = left;
                Node r = parseUnary();
                left = c -> arithmetic(op, l.eval(c), r.eval(c));
            } else {
                return left;
            }
        }
    }

    private Node parseUnary() {
        skipSpaces();
        if (peek('-')) {
            pos++;
            Node n = parseUnary();
            return c -> {
                BigDecimal v = n.eval(c);
                return v == null ? null : v.negate();
            };
        }
        if (peek('+')) {
            pos++;
            return parseUnary();
        }
        return parsePrimary();
    }

    private Node parsePrimary() {
        skipSpaces();
        if (pos >= text.length()) {
            throw error("unexpected end");
        }
        char ch = text.charAt(pos);
        if (ch == '(') {
            pos++;
            Node n = parseExpr();
            expect(')');
            return n;
        }
        if (Character.isDigit(ch) || ch == '.') {
            int start = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            BigDecimal v = new BigDecimal(text.substring(start, pos));
            return c -> v;
        }
        if (Character.isLetter(ch) || ch == '_') {
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
                pos++;
            }
            String name = text.substring(start, pos);
            if ("null".equalsIgnoreCase(name)) {
                return c -> null;
            }
            expect('(');
            return parseCall(name);
        }
        throw error("unexpected '" + ch + "'");
    }

    private Node parseCall(String name) {
        switch (name.toLowerCase()) {
            case "v": {
                Ref ref = new Ref(null, parseString());
                expect(')');
                refs.add(ref);
                return c -> c.apply(ref);
            }
            case "cube": {
                String cube = parseString();
                expect(',');
                Ref ref = new Ref(cube, parseString());
                expect(')');
                refs.add(ref);
                return c -> c.apply(ref);
            }
            case "round": {
                Node n = parseExpr();
                expect(',');
                Node digits = parseExpr();
                expect(')');
                return c -> {
                    BigDecimal v = n.eval(c);
                    BigDecimal d = digits.eval(c);
                    return v == null || d == null ? null : v.setScale(d.intValue(), RoundingMode.HALF_UP);
                };
            }
            case "abs": {
                Node n = parseExpr();
                expect(')');
                return c -> {
                    BigDecimal v = n.eval(c);
                    return v == null ? null : v.abs();
                };
            }
            default:
                throw error("unknown function " + name);
        }
    }

    private String parseString() {
        skipSpaces();
        if (!peek('\'') && !peek('"')) {
            throw error("a quoted text is expected");
        }
        char quote = text.charAt(pos++);
        int end = text.indexOf(quote, pos);
        if (end < 0) {
            throw error("unclosed text");
        }
        String s = text.substring(pos, end);
        pos = end + 1;
        return s;
    }

    private static BigDecimal arithmetic(char op, BigDecimal a, BigDecimal b) {
        if (a == null && b == null) {
            return null;
        }
        BigDecimal x = a == null ? BigDecimal.ZERO : a;
        BigDecimal y = b == null ? BigDecimal.ZERO : b;
        switch (op) {
            case '+':
                return x.add(y);
            case '-':
                return x.subtract(y);
            case '*':
                return x.multiply(y);
            default:
                if (y.signum() == 0) {
                    return null;
                }
                return x.divide(y, 15, RoundingMode.HALF_UP).stripTrailingZeros();
        }
    }

    private void expect(char ch) {
        skipSpaces();
        if (!peek(ch)) {
            throw error("'" + ch + "' is expected");
        }
        pos++;
    }

    private boolean peek(char ch) {
        return pos < text.length() && text.charAt(pos) == ch;
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException("expression \"" + text + "\" at " + pos + ": " + message);
    }
}
