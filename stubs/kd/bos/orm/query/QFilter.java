/*
 * Stand-in for the platform's query filter (kd.bos.orm.query.QFilter): a condition on a property
 * path ("org.number", "entryentity.amount"), joined with others by and/or in the order they were
 * added. The conditions are evaluated for real against records: = != <> > >= < <= in, not in,
 * like, not like, is null, is not null; QFilter.of takes a plain "left op right" expression.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/**
 * Conditions here are checked in Java against the values read from each loaded record, whereas the
 * platform's filter is turned into a SQL condition by its ORM and checked by the database.
 */
public class QFilter implements Serializable {

    private static final Pattern EXPRESSION = Pattern.compile("\\s*(\\S+?)\\s*(>=|<=|!=|<>|=|>|<)\\s*(\\S+)\\s*");

    private final String property;
    private final String cp;
    private Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    /** A plain "left op right" expression; each side is a number, a quoted text, ? or a property. */
    public static QFilter of(String expression, Object... params) {
        Matcher m = EXPRESSION.matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter expression: " + expression);
        }
        int[] next = {0};
        return new QFilter(null, m.group(2), new Object[]{side(m.group(1), params, next), side(m.group(3), params, next)});
    }

    private static Object side(String text, Object[] params, int[] next) {
        if ("?".equals(text)) {
            return new Literal(params[next[0]++]);
        }
        if (text.startsWith("'") && text.endsWith("'")) {
            return new Literal(text.substring(1, text.length() - 1));
        }
        try {
            return new Literal(new BigDecimal(text));
        } catch (NumberFormatException e) {
            return text;
        }
    }

    private static final class Literal implements Serializable {
        final Object value;

        Literal(Object value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** A copy of this condition and its nested conditions. */
    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (Object[] nest : nests) {
            copy.nests.add(new Object[]{nest[0], ((QFilter) nest[1]).copy()});
        }
        return copy;
    }

    /** Replaces the compared value. */
    public void __setValue(Object value) {
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * Tests a record: paths gives every value a property path reaches (several where it passes
     * through an entry), and the condition holds when any of them matches.
     */
    public boolean test(Function<String, List<Object>> paths) {
        boolean result = testSelf(paths);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(paths);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(Function<String, List<Object>> paths) {
        if (property == null) {
            Object[] sides = (Object[]) value;
            for (Object left : sideValues(sides[0], paths)) {
                for (Object right : sideValues(sides[1], paths)) {
                    if (compare(left, cp, right)) {
                        return true;
                    }
                }
            }
            return false;
        }
        for (Object actual : paths.apply(property)) {
            if (compare(actual, cp, value)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> sideValues(Object side, Function<String, List<Object>> paths) {
        return side instanceof Literal ? Collections.singletonList(((Literal) side).value) : paths.apply((String) side);
    }

    private static boolean compare(Object actual, String cp, Object expected) {
        actual = plain(actual);
        switch (cp) {
            case "=":
                return same(actual, plain(expected));
            case "!=":
            case "<>":
                return !same(actual, plain(expected));
            case ">":
                return actual != null && order(actual, plain(expected)) > 0;
            case ">=":
                return actual != null && order(actual, plain(expected)) >= 0;
            case "<":
                return actual != null && order(actual, plain(expected)) < 0;
            case "<=":
                return actual != null && order(actual, plain(expected)) <= 0;
            case "in":
                return anySame(actual, expected);
            case "not in":
                return !anySame(actual, expected);
            case "like":
                return actual != null && like(actual.toString(), String.valueOf(expected));
            case "not like":
                return actual == null || !like(actual.toString(), String.valueOf(expected));
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            default:
                throw new IllegalArgumentException("unsupported filter comparison: " + cp);
        }
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof Enum) {
            return value.toString();
        }
        return value;
    }

    private static boolean anySame(Object actual, Object expected) {
        Collection<?> values;
        if (expected instanceof Collection) {
            values = (Collection<?>) expected;
        } else if (expected instanceof Object[]) {
            values = Arrays.asList((Object[]) expected);
        } else if (expected instanceof long[]) {
            values = Arrays.stream((long[]) expected).boxed().collect(java.util.stream.Collectors.toList());
        } else {
            values = Collections.singletonList(expected);
        }
        for (Object candidate : values) {
            if (same(actual, plain(candidate))) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == null && b == null;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a) == truth(b);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    /** Orders two values: numbers by value, dates by time, the rest as text. */
    private static int order(Object a, Object b) {
        if (b == null) {
            return 1;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean truth(Object value) {
        return value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property == null ? Arrays.toString((Object[]) value) : property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
