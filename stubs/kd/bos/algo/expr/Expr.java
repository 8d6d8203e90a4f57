/*
 * Part of the stand-in for the platform's data set engines (kd.bos.algo, kd.bos.algox): the
 * expression language of select, filter, addField and the aggregates. It has fields (names may hold
 * dots), literals ('text', numbers, true, false, null), + - * / % (+ joins text when either side is
 * text; division by zero gives null), comparisons (= == != <> < <= > >=), and/or/not (also && || !),
 * is [not] null, [not] in (...), case when ... then ... else ... end (and case x when v then ...),
 * parentheses, and `as` aliases in select lists.
 */
package kd.bos.algo.expr;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public final class Expr {

    /** Computes a value from a row's values. */
    interface Eval {
        Object eval(Object[] row);
    }

    private final Eval eval;
    private final DataType type;
    private final String name;

    private Expr(Eval eval, DataType type, String name) {
        this.eval = eval;
        this.type = type;
        this.name = name;
    }

    /** The value of this expression on a row laid out as the meta it was parsed against. */
    public Object eval(Object[] row) {
        Object value = eval.eval(row);
        return type == null || value == null ? value : type.convertValue(value);
    }

    public boolean test(Object[] row) {
        return truth(eval.eval(row));
    }

    /** The type of the values; AnyType when it cannot be told before running. */
    public DataType getType() {
        return type == null ? DataType.AnyType : type;
    }

    /** The alias, the field's name for a plain field, else the expression's text. */
    public String getName() {
        return name;
    }

    public Field toField() {
        return new Field(name, getType());
    }

    /** One expression. */
    public static Expr parse(String text, RowMeta meta) {
        Parser p = new Parser(text, meta);
        Expr e = p.expr();
        p.expectEnd();
        return new Expr(e.eval, e.type, e.name != null ? e.name : text.trim());
    }

    /** A comma separated list of expressions, each optionally followed by `as alias`. */
    public static List<Expr> parseList(String text, RowMeta meta) {
        Parser p = new Parser(text, meta);
        List<Expr> list = new ArrayList<>();
        do {
            int start = p.tokenStart();
            Expr e = p.expr();
            String name = e.name != null ? e.name : text.substring(start, p.tokenStart()).trim();
            if (p.acceptWord("as") || p.peekIdent()) {
                name = p.ident();
            }
            list.add(new Expr(e.eval, e.type, name));
        } while (p.acceptSymbol(","));
        p.expectEnd();
        return list;
    }

    /** The layout of rows made of the given expressions' values. */
    public static RowMeta toRowMeta(List<Expr> exprs) {
        Field[] fields = new Field[exprs.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = exprs.get(i).toField();
        }
        return new RowMeta(fields);
    }

    // ---- value semantics shared by the nodes ----

    static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    /** Equality with numbers compared by value, both null counting as equal. */
    public static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        Integer c = compare(a, b);
        return c != null ? c == 0 : Objects.equals(a, b);
    }

    /** Order of two non-null values, or null when they cannot be ordered. */
    public static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        BigDecimal x = decimal(a);
        BigDecimal y = decimal(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        if (a instanceof Date || b instanceof Date) {
            try {
                Date d1 = (Date) DataType.TimestampType.convertValue(a);
                Date d2 = (Date) DataType.TimestampType.convertValue(b);
                return Long.compare(d1.getTime(), d2.getTime());
            } catch (RuntimeException e) {
                return null;
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            @SuppressWarnings("unchecked")
            int c = ((Comparable<Object>) a).compareTo(b);
            return c;
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal decimal(Object v) {
        if (v instanceof Number || v instanceof String) {
            try {
                return (BigDecimal) DataType.BigDecimalType.convertValue(v);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    static Object arithmetic(char op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (op == '+' && (a instanceof String || b instanceof String)) {
            return (String) DataType.StringType.convertValue(a) + DataType.StringType.convertValue(b);
        }
        if (a instanceof Double || b instanceof Double || a instanceof Float || b instanceof Float) {
            double x = ((Number) DataType.DoubleType.convertValue(a)).doubleValue();
            double y = ((Number) DataType.DoubleType.convertValue(b)).doubleValue();
            switch (op) {
                case '+': return x + y;
                case '-': return x - y;
                case '*': return x * y;
                case '/': return y == 0 ? null : x / y;
                default: return y == 0 ? null : x % y;
            }
        }
        BigDecimal x = decimal(a);
        BigDecimal y = decimal(b);
        if (x == null || y == null) {
            throw new AlgoException("Cannot compute " + a + " " + op + " " + b);
        }
        boolean integral = isIntegral(a) && isIntegral(b);
        switch (op) {
            case '+': return integral ? (Object) (x.longValue() + y.longValue()) : x.add(y);
            case '-': return integral ? (Object) (x.longValue() - y.longValue()) : x.subtract(y);
            case '*': return integral ? (Object) (x.longValue() * y.longValue()) : x.multiply(y);
            case '/': return y.signum() == 0 ? null : x.divide(y, MathContext.DECIMAL128);
            default: return y.signum() == 0 ? null : integral ? (Object) (x.longValue() % y.longValue()) : x.remainder(y);
        }
    }

    private static boolean isIntegral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    /** The type of an arithmetic result on values of the two types; null when unknown. */
    static DataType arithmeticType(char op, DataType a, DataType b) {
        if (a == null || b == null || a == DataType.AnyType || b == DataType.AnyType) {
            return null;
        }
        if (op == '+' && (a == DataType.StringType || b == DataType.StringType)) {
            return DataType.StringType;
        }
        if (a == DataType.DoubleType || b == DataType.DoubleType) {
            return DataType.DoubleType;
        }
        if (op == '/' || a == DataType.BigDecimalType || b == DataType.BigDecimalType
                || a == DataType.StringType || b == DataType.StringType) {
            return DataType.BigDecimalType;
        }
        return a.isNumber() && b.isNumber() ? DataType.LongType : null;
    }

    /** The common type of two branches' values; null when unknown. */
    static DataType unite(DataType a, DataType b) {
        if (a == null || a == b) {
            return b;
        }
        if (b == null) {
            return a;
        }
        if (a.isNumber() && b.isNumber()) {
            if (a == DataType.BigDecimalType || b == DataType.BigDecimalType) {
                return DataType.BigDecimalType;
            }
            return a == DataType.DoubleType || b == DataType.DoubleType ? DataType.DoubleType : DataType.LongType;
        }
        return DataType.AnyType;
    }

    // ---- parser ----

    private static final class Parser {

        private static final List<String> PAIRS = List.of("==", "!=", "<>", "<=", ">=", "&&", "||");
        private static final String SINGLES = "(),+-*/%=<>!";

        private final String text;
        private final RowMeta meta;
        private final List<String> tokens = new ArrayList<>();
        private final List<Integer> starts = new ArrayList<>();
        private int pos;

        Parser(String text, RowMeta meta) {
            this.text = text;
            this.meta = meta;
            tokenize();
        }

        private void tokenize() {
            int i = 0;
            int n = text.length();
            while (i < n) {
                char c = text.charAt(i);
                int start = i;
                if (Character.isWhitespace(c)) {
                    i++;
                    continue;
                }
                if (c == '\'' || c == '"') {
                    StringBuilder sb = new StringBuilder();
                    i++;
                    while (true) {
                        if (i >= n) {
                            throw error("unclosed text");
                        }
                        if (text.charAt(i) == c) {
                            if (i + 1 < n && text.charAt(i + 1) == c) {
                                sb.append(c);
                                i += 2;
                                continue;
                            }
                            i++;
                            break;
                        }
                        sb.append(text.charAt(i++));
                    }
                    add("'" + sb, start);
                } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1))) {
                    while (i < n && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                        i++;
                    }
                    add(text.substring(start, i), start);
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || "_$.".indexOf(text.charAt(i)) >= 0)) {
                        i++;
                    }
                    add(text.substring(start, i), start);
                } else {
                    String two = i + 1 < n ? text.substring(i, i + 2) : "";
                    String sym = PAIRS.contains(two) ? two : String.valueOf(c);
                    if (sym.length() == 1 && SINGLES.indexOf(c) < 0) {
                        throw error("unexpected '" + c + "'");
                    }
                    i += sym.length();
                    add(sym, start);
                }
            }
            starts.add(n);
        }

        private void add(String token, int start) {
            tokens.add(token);
            starts.add(start);
        }

        private AlgoException error(String what) {
            return new AlgoException("Expression \"" + text + "\": " + what);
        }

        int tokenStart() {
            return starts.get(pos);
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        boolean acceptSymbol(String sym) {
            if (sym.equals(peek())) {
                pos++;
                return true;
            }
            return false;
        }

        boolean acceptWord(String word) {
            String t = peek();
            if (t != null && t.equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expectWord(String word) {
            if (!acceptWord(word)) {
                throw error("expected " + word + " at " + (peek() == null ? "end" : "'" + peek() + "'"));
            }
        }

        private void expectSymbol(String sym) {
            if (!acceptSymbol(sym)) {
                throw error("expected '" + sym + "' at " + (peek() == null ? "end" : "'" + peek() + "'"));
            }
        }

        void expectEnd() {
            if (peek() != null) {
                throw error("unexpected '" + peek() + "'");
            }
        }

        boolean peekIdent() {
            String t = peek();
            return t != null && isIdent(t);
        }

        String ident() {
            String t = peek();
            if (t == null || !isIdent(t)) {
                throw error("expected a name");
            }
            pos++;
            return t;
        }

        private static boolean isIdent(String t) {
            char c = t.charAt(0);
            return Character.isLetter(c) || c == '_' || c == '$';
        }

        private boolean isKeyword(String t) {
            return t != null && " and or not is null in case when then else end as true false "
                    .contains(" " + t.toLowerCase() + " ");
        }

        Expr expr() {
            Expr left = and();
            while (acceptWord("or") || acceptSymbol("||")) {
                Expr l = left;
                Expr r = and();
                left = node(row -> truth(l.eval.eval(row)) || truth(r.eval.eval(row)), DataType.BooleanType);
            }
            return left;
        }

        private Expr and() {
            Expr left = not();
            while (acceptWord("and") || acceptSymbol("&&")) {
                Expr l = left;
                Expr r = not();
                left = node(row -> truth(l.eval.eval(row)) && truth(r.eval.eval(row)), DataType.BooleanType);
            }
            return left;
        }

        private Expr not() {
            if (acceptWord("not") || acceptSymbol("!")) {
                Expr e = not();
                return node(row -> !truth(e.eval.eval(row)), DataType.BooleanType);
            }
            return comparison();
        }

        private Expr comparison() {
            Expr left = additive();
            String t = peek();
            if (t == null) {
                return left;
            }
            if (acceptWord("is")) {
                boolean negate = acceptWord("not");
                expectWord("null");
                return node(row -> (left.eval.eval(row) == null) != negate, DataType.BooleanType);
            }
            boolean negate = false;
            if ("not".equalsIgnoreCase(t) && pos + 1 < tokens.size() && "in".equalsIgnoreCase(tokens.get(pos + 1))) {
                pos++;
                negate = true;
            }
            if (acceptWord("in")) {
                expectSymbol("(");
                List<Expr> items = new ArrayList<>();
                do {
                    items.add(expr());
                } while (acceptSymbol(","));
                expectSymbol(")");
                boolean not = negate;
                return node(row -> {
                    Object v = left.eval.eval(row);
                    if (v == null) {
                        return false;
                    }
                    for (Expr item : items) {
                        if (same(v, item.eval.eval(row))) {
                            return !not;
                        }
                    }
                    return not;
                }, DataType.BooleanType);
            }
            String op = "=".equals(t) || "==".equals(t) ? "=" : "!=".equals(t) || "<>".equals(t) ? "!="
                    : "<".equals(t) || "<=".equals(t) || ">".equals(t) || ">=".equals(t) ? t : null;
            if (op == null) {
                return left;
            }
            pos++;
            Expr right = additive();
            return node(row -> {
                Object a = left.eval.eval(row);
                Object b = right.eval.eval(row);
                switch (op) {
                    case "=": return same(a, b);
                    case "!=": return !same(a, b);
                    default:
                        Integer c = compare(a, b);
                        if (c == null) {
                            return false;
                        }
                        return "<".equals(op) ? c < 0 : "<=".equals(op) ? c <= 0 : ">".equals(op) ? c > 0 : c >= 0;
                }
            }, DataType.BooleanType);
        }

        private Expr additive() {
            Expr left = multiplicative();
            while ("+".equals(peek()) || "-".equals(peek())) {
                char op = tokens.get(pos++).charAt(0);
                left = binary(op, left, multiplicative());
            }
            return left;
        }

        private Expr multiplicative() {
            Expr left = unary();
            while ("*".equals(peek()) || "/".equals(peek()) || "%".equals(peek())) {
                char op = tokens.get(pos++).charAt(0);
                left = binary(op, left, unary());
            }
            return left;
        }

        private Expr binary(char op, Expr l, Expr r) {
            DataType type = arithmeticType(op, l.type, r.type);
            return node(row -> {
                Object v = arithmetic(op, l.eval.eval(row), r.eval.eval(row));
                return type == null || v == null ? v : type.convertValue(v);
            }, type);
        }

        private Expr unary() {
            if (acceptSymbol("-")) {
                Expr e = unary();
                return binary('*', node(row -> -1, DataType.IntegerType), e);
            }
            if (acceptSymbol("+")) {
                return unary();
            }
            return primary();
        }

        private Expr primary() {
            String t = peek();
            if (t == null) {
                throw error("unexpected end");
            }
            if (acceptSymbol("(")) {
                Expr e = expr();
                expectSymbol(")");
                return node(e.eval, e.type);
            }
            if (t.startsWith("'")) {
                pos++;
                String s = t.substring(1);
                return node(row -> s, DataType.StringType);
            }
            if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '.') {
                pos++;
                if (t.contains(".")) {
                    BigDecimal d = new BigDecimal(t);
                    return node(row -> d, DataType.BigDecimalType);
                }
                long l = Long.parseLong(t);
                if (l <= Integer.MAX_VALUE) {
                    Integer i = (int) l;
                    return node(row -> i, DataType.IntegerType);
                }
                return node(row -> l, DataType.LongType);
            }
            if (acceptWord("null")) {
                return node(row -> null, null);
            }
            if (acceptWord("true")) {
                return node(row -> Boolean.TRUE, DataType.BooleanType);
            }
            if (acceptWord("false")) {
                return node(row -> Boolean.FALSE, DataType.BooleanType);
            }
            if (acceptWord("case")) {
                return caseWhen();
            }
            if (isIdent(t) && !isKeyword(t)) {
                pos++;
                int index = meta.getFieldIndex(t, false);
                if (index < 0) {
                    throw error("unknown field " + t + " in " + meta);
                }
                return new Expr(row -> row[index], meta.getDataType(index), meta.getField(index).getName());
            }
            throw error("unexpected '" + t + "'");
        }

        private Expr caseWhen() {
            Expr subject = "when".equalsIgnoreCase(peek()) ? null : expr();
            List<Expr> conditions = new ArrayList<>();
            List<Expr> results = new ArrayList<>();
            DataType type = null;
            while (acceptWord("when")) {
                conditions.add(expr());
                expectWord("then");
                Expr r = expr();
                results.add(r);
                type = unite(type, r.type);
            }
            if (conditions.isEmpty()) {
                throw error("case without when");
            }
            Expr otherwise = acceptWord("else") ? expr() : node(row -> null, null);
            expectWord("end");
            DataType resultType = unite(type, otherwise.type);
            return node(row -> {
                Object s = subject == null ? null : subject.eval.eval(row);
                for (int i = 0; i < conditions.size(); i++) {
                    Object c = conditions.get(i).eval.eval(row);
                    if (subject == null ? truth(c) : same(s, c) && s != null) {
                        return results.get(i).eval.eval(row);
                    }
                }
                return otherwise.eval.eval(row);
            }, resultType == DataType.AnyType ? null : resultType);
        }

        private static Expr node(Eval eval, DataType type) {
            return new Expr(eval, type, null);
        }
    }
}
