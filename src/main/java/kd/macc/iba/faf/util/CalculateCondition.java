/*
 * Parses a fetch condition into expression trees and evaluates them on a row. The text is either a
 * JSON object whose filter and value texts are parsed separately, or a bare text taken as the
 * value with no filter. The Parser splits the whole text into tokens up front, then builds Node
 * trees by descending precedence: or, and, not, comparison, additive, multiplicative, unary minus,
 * primary. Evaluation goes through the Row lookup and loose conversions (truth, number, compare).
 * The same trees are walked to collect the fields they read and the literals compared with the
 * subentry flexfield.
 */
package kd.macc.iba.faf.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

/**
 * 取数条件：{"filter": 条件表达式, "value": 取值表达式}。
 * 条件成立时度量取 value 的值，否则为零；没有 filter 时总是取值。
 * 表达式由源字段（属性路径，如 account.number）、数值、'文本'、+ - * /、比较（= != <> > >= < <=、like、in (...)、
 * is null、is not null）、and、or、not 和括号组成。
 */
public class CalculateCondition implements Serializable {

    private static final long serialVersionUID = -5911893047760226843L;

    /**
     * 子分录的辅助项字段，以 "= '辅助项'" 或 "in (...)" 出现在条件中
     */
    public static final String SUBENTRY_FLEXFIELD = "entryentity.subentryentity.flexfield";

    private final String entityNumber;

    /**
     * Null when there is no filter text, in which case the condition always holds.
     */
    private final Node filter;

    /**
     * Null when there is no value text; ConditionExecutor then yields zero for the measure.
     */
    private final Node value;

    /**
     * Parse errors surface here as KDBizException, so a condition that constructs is known to be
     * well-formed. A JSON object lacking both keys is not an error; it leaves both trees null.
     */
    public CalculateCondition(String entityNumber, String conditionString) {
        this.entityNumber = entityNumber;
        if (StringUtils.isBlank(conditionString)) {
            throw new KDBizException("condition is empty.");
        }
        String filterText;
        String valueText;
        // Trimming lets leading whitespace before "{" still select the JSON form.
        String text = conditionString.trim();
        if (text.startsWith("{")) {
            JSONObject json = JSON.parseObject(text);
            filterText = json.getString("filter");
            valueText = json.getString("value");
        } else {
            filterText = null;
            valueText = text;
        }
        this.filter = StringUtils.isBlank(filterText) ? null : new Parser(filterText).parseAll();
        this.value = StringUtils.isBlank(valueText) ? null : new Parser(valueText).parseAll();
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    Node getFilter() {
        return filter;
    }

    Node getValue() {
        return value;
    }

    /**
     * 条件与取值用到的源字段
     */
    public Set<String> parseProperty() {
        // The LinkedHashSet drops duplicates and keeps first-seen order, so fields of the filter
        // come before those only in the value.
        Set<String> properties = new LinkedHashSet<>();
        if (filter != null) {
            filter.collectFields(properties);
        }
        if (value != null) {
            value.collectFields(properties);
        }
        return properties;
    }

    /**
     * 条件中子分录辅助项字段比较的值
     */
    public Set<String> GetSubEntryFlexFieldValue() {
        // Only the filter is searched. It collects from "flexfield = 'x'" with the field on the
        // left and from non-negated in lists.
        Set<String> values = new LinkedHashSet<>();
        if (filter != null) {
            filter.collectCompared(SUBENTRY_FLEXFIELD, values);
        }
        return values;
    }

    // ---------------------------------------------------------------- expression

    interface Row {
        /**
         * Evaluation treats a null answer as a missing value throughout.
         */
        Object get(String field);
    }

    /**
     * The collectors do nothing by default, so a Literal adds no field and only FieldRef, Unary,
     * Binary and In contribute.
     */
    abstract static class Node implements Serializable {
        private static final long serialVersionUID = 1L;

        abstract Object eval(Row row);

        void collectFields(Set<String> fields) {
        }

        void collectCompared(String field, Set<String> values) {
        }
    }

    static final class Literal extends Node {
        private static final long serialVersionUID = 1L;
        /**
         * A BigDecimal, a String without its quotes, a Boolean, or null.
         */
        final Object literal;

        Literal(Object literal) {
            this.literal = literal;
        }

        @Override
        Object eval(Row row) {
            return literal;
        }
    }

    static final class FieldRef extends Node {
        private static final long serialVersionUID = 1L;
        /**
         * The path exactly as written, case kept, e.g. account.number.
         */
        final String name;

        FieldRef(String name) {
            this.name = name;
        }

        @Override
        Object eval(Row row) {
            return row.get(name);
        }

        @Override
        void collectFields(Set<String> fields) {
            fields.add(name);
        }
    }

    static final class Unary extends Node {
        private static final long serialVersionUID = 1L;
        final String op;
        final Node operand;

        Unary(String op, Node operand) {
            this.op = op;
            this.operand = operand;
        }

        @Override
        Object eval(Row row) {
            Object v = operand.eval(row);
            // "not" always yields a Boolean, by negating truth of the operand.
            if ("not".equals(op)) {
                return !truth(v);
            }
            // Unary minus on a non-numeric value gives null, which arithmetic later reads as zero.
            BigDecimal d = number(v);
            return d == null ? null : d.negate();
        }

        @Override
        void collectFields(Set<String> fields) {
            operand.collectFields(fields);
        }

        /**
         * Descends into a negated comparison too, so "not (flexfield = 'x')" still contributes x.
         */
        @Override
        void collectCompared(String field, Set<String> values) {
            operand.collectCompared(field, values);
        }
    }

    static final class Binary extends Node {
        private static final long serialVersionUID = 1L;
        final String op;
        final Node left;
        final Node right;

        Binary(String op, Node left, Node right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        @Override
        Object eval(Row row) {
            switch (op) {
                case "and":
                    // Short-circuits: the right side is not evaluated when the left already
                    // decides.
                    return truth(left.eval(row)) && truth(right.eval(row));
                case "or":
                    return truth(left.eval(row)) || truth(right.eval(row));
                default:
                    break;
            }
            Object l = left.eval(row);
            // The right side is null only for "is null" and "is not null".
            Object r = right == null ? null : right.eval(row);
            switch (op) {
                case "+":
                case "-":
                case "*":
                case "/":
                    return arithmetic(op, number(l), number(r));
                case "like":
                    return l != null && r != null && like(l.toString(), r.toString());
                case "is null":
                    // A blank string counts as null, e.g. '  ' is null.
                    return l == null || (l instanceof String && ((String) l).trim().isEmpty());
                case "is not null":
                    return !(l == null || (l instanceof String && ((String) l).trim().isEmpty()));
                default:
                    // Any ordering or equality with a null side is false, so "a != 1" is false
                    // when a is null.
                    if (l == null || r == null) {
                        return false;
                    }
                    int c = compare(l, r);
                    switch (op) {
                        case "=":
                            return c == 0;
                        case "!=":
                            return c != 0;
                        case ">":
                            return c > 0;
                        case ">=":
                            return c >= 0;
                        case "<":
                            return c < 0;
                        // Only "<=" reaches this branch, since the parser builds no other
                        // comparison op.
                        default:
                            return c <= 0;
                    }
            }
        }

        @Override
        void collectFields(Set<String> fields) {
            left.collectFields(fields);
            if (right != null) {
                right.collectFields(fields);
            }
        }

        @Override
        void collectCompared(String field, Set<String> values) {
            // Matches only the field on the left and a literal on the right; "'x' = flexfield" is
            // not collected. It then descends both sides so nested and/or comparisons are reached.
            if ("=".equals(op) && left instanceof FieldRef && field.equals(((FieldRef) left).name) && right instanceof Literal) {
                values.add(String.valueOf(((Literal) right).literal));
            }
            left.collectCompared(field, values);
            if (right != null) {
                right.collectCompared(field, values);
            }
        }
    }

    static final class In extends Node {
        private static final long serialVersionUID = 1L;
        final Node operand;
        final List<Node> items;
        final boolean not;

        In(Node operand, List<Node> items, boolean not) {
            this.operand = operand;
            this.items = items;
            this.not = not;
        }

        @Override
        Object eval(Row row) {
            Object v = operand.eval(row);
            boolean found = false;
            for (Node item : items) {
                Object i = item.eval(row);
                // A null operand or item never matches, so "a not in (1)" is true when a is null.
                if (v != null && i != null && compare(v, i) == 0) {
                    found = true;
                    break;
                }
            }
            // Acts as exclusive or: found with not=false gives true, not found with not=true gives
            // true.
            return not != found;
        }

        @Override
        void collectFields(Set<String> fields) {
            operand.collectFields(fields);
            for (Node item : items) {
                item.collectFields(fields);
            }
        }

        @Override
        void collectCompared(String field, Set<String> values) {
            // Negated lists and non-literal items are skipped. The walk stops here and does not
            // descend into the operand.
            if (!not && operand instanceof FieldRef && field.equals(((FieldRef) operand).name)) {
                for (Node item : items) {
                    if (item instanceof Literal) {
                        values.add(String.valueOf(((Literal) item).literal));
                    }
                }
            }
        }
    }

    /**
     * Non-Boolean values are true only when numeric and non-zero: 2 is true, '0.0' is false, 'abc'
     * and null are false.
     */
    static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        BigDecimal d = number(v);
        return d != null && d.signum() != 0;
    }

    static BigDecimal number(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            // Going through toString keeps a Double's decimal text, so 0.1 becomes exactly 0.1
            // rather than its binary expansion.
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        // Other values, including text, are parsed from their trimmed text; anything unparseable,
        // such as a Date, gives null.
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Object arithmetic(String op, BigDecimal l, BigDecimal r) {
        // A null operand counts as zero, so a missing field in a+b leaves b.
        BigDecimal a = l == null ? BigDecimal.ZERO : l;
        BigDecimal b = r == null ? BigDecimal.ZERO : r;
        switch (op) {
            case "+":
                return a.add(b);
            case "-":
                return a.subtract(b);
            case "*":
                return a.multiply(b);
            default:
                // Division by zero gives zero. Otherwise the quotient is rounded half-up to 10
                // places, e.g. 1/3 gives 0.3333333333.
                return b.signum() == 0 ? BigDecimal.ZERO : a.divide(b, 10, BigDecimal.ROUND_HALF_UP);
        }
    }

    static int compare(Object l, Object r) {
        // Numbers are compared by value unless both sides are strings. A field 10 against '9'
        // compares as 10 > 9, but '10' against '9' falls to text order. compareTo ignores scale,
        // so 1.0 equals 1.
        if (!(l instanceof String && r instanceof String)) {
            BigDecimal a = number(l);
            BigDecimal b = number(r);
            if (a != null && b != null) {
                return a.compareTo(b);
            }
        }
        // Dates fail number conversion and are compared as dates here.
        if (l instanceof java.util.Date && r instanceof java.util.Date) {
            return ((java.util.Date) l).compareTo((java.util.Date) r);
        }
        return l.toString().compareTo(r.toString());
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        // % becomes any run of characters and _ exactly one; every other character is quoted. The
        // match covers the whole text and is case-sensitive, e.g. 'ab%' matches 'abc'.
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return text.matches(regex.toString());
    }

    // ---------------------------------------------------------------- parser

    private static final class Parser {
        private final String text;
        /**
         * A quoted text token keeps only its leading quote as a marker that primary strips.
         */
        private final List<String> tokens = new ArrayList<>();
        /**
         * Index of the next unread token.
         */
        private int pos = 0;

        Parser(String text) {
            this.text = text;
            tokenize();
        }

        private void tokenize() {
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    int end = i + 1;
                    StringBuilder s = new StringBuilder("'");
                    while (end < text.length()) {
                        if (text.charAt(end) == '\'') {
                            // A doubled quote inside text is one literal quote, so 'it''s' becomes
                            // the token 'it's.
                            if (end + 1 < text.length() && text.charAt(end + 1) == '\'') {
                                s.append('\'');
                                end += 2;
                                continue;
                            }
                            break;
                        }
                        s.append(text.charAt(end++));
                    }
                    // Reaching the end of the text means no closing quote was found.
                    if (end >= text.length()) {
                        throw error("unclosed text");
                    }
                    tokens.add(s.toString());
                    i = end + 1;
                } else if (Character.isDigit(c)) {
                    int end = i;
                    while (end < text.length() && (Character.isDigit(text.charAt(end)) || text.charAt(end) == '.')) {
                        end++;
                    }
                    tokens.add(text.substring(i, end));
                    i = end;
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    int end = i;
                    while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || "_.$".indexOf(text.charAt(end)) >= 0)) {
                        end++;
                    }
                    tokens.add(text.substring(i, end));
                    i = end;
                } else if (i + 1 < text.length() && (text.startsWith(">=", i) || text.startsWith("<=", i)
                        || text.startsWith("<>", i) || text.startsWith("!=", i) || text.startsWith("==", i))) {
                    tokens.add(text.substring(i, i + 2));
                    i += 2;
                } else if ("=<>+-*/(),".indexOf(c) >= 0) {
                    tokens.add(String.valueOf(c));
                    i++;
                } else {
                    // A lone "!" or any other unlisted character stops parsing.
                    throw error("unexpected '" + c + "'");
                }
            }
        }

        private KDBizException error(String message) {
            return new KDBizException("condition \"" + text + "\": " + message);
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private boolean accept(String token) {
            // Case-insensitive, so AND and and both match; at the end of input nothing non-empty
            // matches.
            if (token.equalsIgnoreCase(peek() == null ? "" : peek())) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String token) {
            if (!accept(token)) {
                throw error("expected " + token);
            }
        }

        Node parseAll() {
            Node node = or();
            // Leftover tokens are an error, e.g. "a b".
            if (peek() != null) {
                throw error("unexpected " + peek());
            }
            return node;
        }

        /**
         * or binds loosest and chains leftwards: "a or b and c" becomes or(a, and(b, c)).
         */
        private Node or() {
            Node node = and();
            while (accept("or")) {
                node = new Binary("or", node, and());
            }
            return node;
        }

        private Node and() {
            Node node = not();
            while (accept("and")) {
                node = new Binary("and", node, not());
            }
            return node;
        }

        /**
         * A prefix not binds looser than comparison: "not a = 1" is not(a = 1).
         */
        private Node not() {
            if (accept("not")) {
                return new Unary("not", not());
            }
            return comparison();
        }

        /**
         * At most one comparison per operand pair: "a = 1 = 2" leaves "= 2", which parseAll
         * refuses. Tokens such as ")", "and" or "," fall to the default and end the operand.
         */
        private Node comparison() {
            Node left = additive();
            String op = peek();
            if (op == null) {
                return left;
            }
            switch (op.toLowerCase()) {
                case "=":
                case "==":
                    pos++;
                    return new Binary("=", left, additive());
                case "!=":
                case "<>":
                    pos++;
                    return new Binary("!=", left, additive());
                case ">":
                case ">=":
                case "<":
                case "<=":
                    pos++;
                    return new Binary(op, left, additive());
                case "like":
                    pos++;
                    return new Binary("like", left, additive());
                case "in":
                    pos++;
                    return new In(left, list(), false);
                case "is":
                    pos++;
                    boolean isNot = accept("not");
                    expect("null");
                    return new Binary(isNot ? "is not null" : "is null", left, null);
                // After an operand, "not" must be followed by in or like. "not like" wraps like in
                // a negation, so a null side yields true.
                case "not":
                    pos++;
                    if (accept("in")) {
                        return new In(left, list(), true);
                    }
                    expect("like");
                    return new Unary("not", new Binary("like", left, additive()));
                default:
                    return left;
            }
        }

        /**
         * Items are additive expressions, not comparisons. "()" yields no items, making "in ()"
         * false and "not in ()" true.
         */
        private List<Node> list() {
            expect("(");
            List<Node> items = new ArrayList<>();
            if (!accept(")")) {
                do {
                    items.add(additive());
                } while (accept(","));
                expect(")");
            }
            return items;
        }

        private Node additive() {
            Node node = multiplicative();
            // Left-associative: "a - b - c" is (a - b) - c.
            while ("+".equals(peek()) || "-".equals(peek())) {
                String op = tokens.get(pos++);
                node = new Binary(op, node, multiplicative());
            }
            return node;
        }

        private Node multiplicative() {
            Node node = unary();
            while ("*".equals(peek()) || "/".equals(peek())) {
                String op = tokens.get(pos++);
                node = new Binary(op, node, unary());
            }
            return node;
        }

        private Node unary() {
            // Minus nests, so "--1" evaluates to 1.
            if (accept("-")) {
                return new Unary("-", unary());
            }
            return primary();
        }

        private Node primary() {
            String token = peek();
            if (token == null) {
                throw error("unexpected end");
            }
            pos++;
            if ("(".equals(token)) {
                // A parenthesised group restarts at or, so any expression may be nested.
                Node node = or();
                expect(")");
                return node;
            }
            if (token.startsWith("'")) {
                return new Literal(token.substring(1));
            }
            if (Character.isDigit(token.charAt(0))) {
                return new Literal(new BigDecimal(token));
            }
            // Keywords are case-insensitive; NULL gives a null literal.
            switch (token.toLowerCase()) {
                case "true":
                    return new Literal(Boolean.TRUE);
                case "false":
                    return new Literal(Boolean.FALSE);
                case "null":
                    return new Literal(null);
                default:
                    break;
            }
            if (Character.isLetter(token.charAt(0)) || token.charAt(0) == '_' || token.charAt(0) == '$') {
                return new FieldRef(token);
            }
            // Reached by a token such as ")" or "," where an operand is needed.
            throw error("unexpected " + token);
        }
    }
}
