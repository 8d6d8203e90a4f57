/*
 * Stand-in for the platform's formula engine (kd.bos.formula.platform.engine.FormulaEngine): runs a
 * formula over named values. A formula has numbers, 'text', names (letters, digits, _ and dots),
 * + - * / with parentheses and unary minus, comparisons (= == != <> < <= > >=), and/or/not, and
 * the function power(base, exponent). Numbers compute as BigDecimal; a null operand gives null and
 * a null condition is false. A formula that does not parse, a name with no value and an unknown
 * function fail with RunFormulaException; division by zero fails with the ArithmeticException
 * inside the interpreter error, as the platform's engine does.
 */
package kd.bos.formula.platform.engine;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.kscript.runtime.Interpreter;
import kd.bos.kscript.runtime.InterpreterException;

public class FormulaEngine {

    public static Object runFormula(String formula, Map<String, ?> context) {
        Parser parser;
        Node node;
        try {
            parser = new Parser(formula);
            node = parser.or();
            parser.expectEnd();
        } catch (IllegalArgumentException e) {
            throw new RunFormulaException(e.getMessage(), e);
        }
        try {
            return node.eval(context);
        } catch (ArithmeticException | IllegalArgumentException e) {
            throw new RunFormulaException(e.getMessage(), new InterpreterException(e.getMessage(), e));
        }
    }

    /** Runs the formula with the interpreter; its failures come as RunFormulaException. */
    public static Object runFormula(Interpreter interpreter, String formula, Map<String, ?> context) {
        try {
            return interpreter.eval(formula, context);
        } catch (InterpreterException e) {
            throw new RunFormulaException(e.getMessage(), e);
        }
    }

    private interface Node {
        Object eval(Map<String, ?> context);
    }

    private static final class Parser {
        private final List<String> tokens = new ArrayList<>();
        private int pos;

        Parser(String text) {
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    int end = text.indexOf('\'', i + 1);
                    if (end < 0) {
                        throw new IllegalArgumentException("unclosed text in formula: " + text);
                    }
                    tokens.add(text.substring(i, end + 1));
                    i = end + 1;
                } else if (Character.isDigit(c) || (c == '.' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1)))) {
                    int start = i;
                    while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                        i++;
                    }
                    tokens.add(text.substring(start, i));
                } else if (Character.isLetter(c) || c == '_') {
                    int start = i;
                    while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '.')) {
                        i++;
                    }
                    tokens.add(text.substring(start, i));
                } else if (i + 1 < text.length() && List.of("==", "!=", "<>", "<=", ">=", "&&", "||").contains(text.substring(i, i + 2))) {
                    tokens.add(text.substring(i, i + 2));
                    i += 2;
                } else if ("+-*/(),=<>!".indexOf(c) >= 0) {
                    tokens.add(String.valueOf(c));
                    i++;
                } else {
                    throw new IllegalArgumentException("unexpected character '" + c + "' in formula: " + text);
                }
            }
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private boolean accept(String token) {
            if (token.equalsIgnoreCase(String.valueOf(peek()))) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String token) {
            if (!accept(token)) {
                throw new IllegalArgumentException("expected '" + token + "' but found " + (peek() == null ? "the end" : "'" + peek() + "'"));
            }
        }

        void expectEnd() {
            if (peek() != null) {
                throw new IllegalArgumentException("unexpected '" + peek() + "'");
            }
        }

        Node or() {
            Node left = and();
            while (accept("or") || accept("||")) {
                Node l = left, r = and();
                left = c -> truth(l.eval(c)) || truth(r.eval(c));
            }
            return left;
        }

        Node and() {
            Node left = not();
            while (accept("and") || accept("&&")) {
                Node l = left, r = not();
                left = c -> truth(l.eval(c)) && truth(r.eval(c));
            }
            return left;
        }

        Node not() {
            if (accept("not") || accept("!")) {
                Node operand = not();
                return c -> !truth(operand.eval(c));
            }
            return comparison();
        }

        Node comparison() {
            Node left = sum();
            String op = peek();
            if (op != null && List.of("=", "==", "!=", "<>", "<", "<=", ">", ">=").contains(op)) {
                pos++;
                Node l = left, r = sum();
                return c -> compare(op, l.eval(c), r.eval(c));
            }
            return left;
        }

        Node sum() {
            Node left = product();
            while ("+".equals(peek()) || "-".equals(peek())) {
                char op = tokens.get(pos++).charAt(0);
                Node l = left, r = product();
                left = c -> arithmetic(op, l.eval(c), r.eval(c));
            }
            return left;
        }

        Node product() {
            Node left = unary();
            while ("*".equals(peek()) || "/".equals(peek())) {
                char op = tokens.get(pos++).charAt(0);
                Node l = left, r = unary();
                left = c -> arithmetic(op, l.eval(c), r.eval(c));
            }
            return left;
        }

        Node unary() {
            if (accept("-")) {
                Node operand = unary();
                return c -> arithmetic('-', BigDecimal.ZERO, operand.eval(c));
            }
            if (accept("+")) {
                return unary();
            }
            return primary();
        }

        Node primary() {
            String token = peek();
            if (token == null) {
                throw new IllegalArgumentException("formula ends too early");
            }
            pos++;
            if ("(".equals(token)) {
                Node inner = or();
                expect(")");
                return inner;
            }
            if (token.startsWith("'")) {
                String text = token.substring(1, token.length() - 1);
                return c -> text;
            }
            if (Character.isDigit(token.charAt(0)) || token.charAt(0) == '.') {
                BigDecimal number = new BigDecimal(token);
                return c -> number;
            }
            if (!Character.isLetter(token.charAt(0)) && token.charAt(0) != '_') {
                throw new IllegalArgumentException("unexpected '" + token + "'");
            }
            if ("null".equalsIgnoreCase(token)) {
                return c -> null;
            }
            if ("true".equalsIgnoreCase(token) || "false".equalsIgnoreCase(token)) {
                Boolean value = Boolean.valueOf(token.toLowerCase());
                return c -> value;
            }
            if (accept("(")) {
                List<Node> args = new ArrayList<>();
                if (!accept(")")) {
                    do {
                        args.add(or());
                    } while (accept(","));
                    expect(")");
                }
                return function(token, args);
            }
            return c -> {
                if (!c.containsKey(token)) {
                    throw new IllegalArgumentException("no value for '" + token + "'");
                }
                return c.get(token);
            };
        }

        private static Node function(String name, List<Node> args) {
            if ("power".equalsIgnoreCase(name) && args.size() == 2) {
                return c -> power(args.get(0).eval(c), args.get(1).eval(c));
            }
            throw new IllegalArgumentException("unknown function " + name + " with " + args.size() + " arguments");
        }
    }

    private static boolean truth(Object value) {
        if (value instanceof Number) {
            return number(value).signum() != 0;
        }
        return value instanceof Boolean ? (Boolean) value : value != null;
    }

    private static BigDecimal number(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number || value instanceof String) {
            return new BigDecimal(value.toString().trim());
        }
        throw new IllegalArgumentException("not a number: " + value);
    }

    private static Object arithmetic(char op, Object left, Object right) {
        if (op == '+' && (left instanceof String || right instanceof String)) {
            return left == null || right == null ? null : String.valueOf(left) + right;
        }
        BigDecimal a = number(left), b = number(right);
        if (a == null || b == null) {
            return null;
        }
        switch (op) {
            case '+':
                return a.add(b);
            case '-':
                return a.subtract(b);
            case '*':
                return a.multiply(b);
            default:
                if (b.signum() == 0) {
                    throw new ArithmeticException("/ by zero");
                }
                return a.divide(b, MathContext.DECIMAL128);
        }
    }

    private static Object power(Object base, Object exponent) {
        BigDecimal a = number(base), b = number(exponent);
        if (a == null || b == null) {
            return null;
        }
        if (b.stripTrailingZeros().scale() <= 0) {
            int n = b.intValueExact();
            if (n < 0 && a.signum() == 0) {
                throw new ArithmeticException("/ by zero");
            }
            return n >= 0 ? a.pow(n) : BigDecimal.ONE.divide(a.pow(-n), MathContext.DECIMAL128);
        }
        return BigDecimal.valueOf(Math.pow(a.doubleValue(), b.doubleValue()));
    }

    private static Object compare(String op, Object left, Object right) {
        if (left == null || right == null) {
            boolean same = left == right;
            return ("=".equals(op) || "==".equals(op)) ? same : ("!=".equals(op) || "<>".equals(op)) && !same;
        }
        int result;
        if (left instanceof String || right instanceof String) {
            if (left instanceof Number || right instanceof Number) {
                result = number(left).compareTo(number(right));
            } else {
                result = String.valueOf(left).compareTo(String.valueOf(right));
            }
        } else if (left instanceof Boolean || right instanceof Boolean) {
            result = Objects.equals(left, right) ? 0 : 1;
        } else {
            result = number(left).compareTo(number(right));
        }
        switch (op) {
            case "=":
            case "==":
                return result == 0;
            case "!=":
            case "<>":
                return result != 0;
            case "<":
                return result < 0;
            case "<=":
                return result <= 0;
            case ">":
                return result > 0;
            default:
                return result >= 0;
        }
    }
}
