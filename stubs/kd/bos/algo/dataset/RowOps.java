/*
 * Part of the stand-in for the platform's data set engines (kd.bos.algo, kd.bos.algox): the row
 * operations both engines share, on rows held as Object[] in lists. Keys compare numbers by value;
 * a null key never joins.
 */
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CustomizedInput;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.expr.Expr;

public final class RowOps {

    public enum JoinKind { INNER, LEFT, FULL }

    public enum AggKind { SUM, COUNT, COUNT_DISTINCT, AVG, MIN, MAX }

    private RowOps() {
    }

    /** A copy of the row with each value converted to its field's type. */
    public static Object[] conform(Object[] row, RowMeta meta) {
        if (row.length != meta.getFieldCount()) {
            throw new AlgoException("Row has " + row.length + " values, meta has " + meta.getFieldCount()
                    + " fields: " + meta);
        }
        Object[] values = new Object[row.length];
        for (int i = 0; i < row.length; i++) {
            values[i] = meta.getDataType(i).convertValue(row[i]);
        }
        return values;
    }

    private static CustomizedInput custom(Input input) {
        if (!(input instanceof CustomizedInput)) {
            throw new AlgoException("Cannot read input " + input);
        }
        return (CustomizedInput) input;
    }

    /** The layout of the first input's rows. */
    public static RowMeta inputMeta(Input[] inputs) {
        if (inputs == null || inputs.length == 0) {
            throw new AlgoException("No input");
        }
        return custom(inputs[0]).getRowMeta();
    }

    /** All rows of the inputs, one after the other, each closed once read. */
    public static List<Object[]> read(Input[] inputs, RowMeta meta) {
        List<Object[]> rows = new ArrayList<>();
        for (Input input : inputs) {
            CustomizedInput in = custom(input);
            try {
                Iterator<Object[]> it = in.createIterator();
                while (it.hasNext()) {
                    rows.add(conform(it.next(), meta));
                }
            } finally {
                in.close();
            }
        }
        return rows;
    }

    /** The expressions of select items; each item may itself be a comma separated list. */
    public static List<Expr> exprs(RowMeta meta, String... items) {
        List<Expr> list = new ArrayList<>();
        for (String item : items) {
            list.addAll(Expr.parseList(item, meta));
        }
        return list;
    }

    public static List<Object[]> project(List<Object[]> rows, List<Expr> exprs) {
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] values = new Object[exprs.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = exprs.get(i).eval(row);
            }
            out.add(values);
        }
        return out;
    }

    public static List<Object[]> filter(List<Object[]> rows, Expr condition) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            if (condition.test(row)) {
                out.add(row);
            }
        }
        return out;
    }

    public static int[] indexes(RowMeta meta, String... names) {
        int[] idx = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            idx[i] = meta.getFieldIndex(names[i].trim());
        }
        return idx;
    }

    public static int[] allIndexes(RowMeta meta) {
        int[] idx = new int[meta.getFieldCount()];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = i;
        }
        return idx;
    }

    /** A value that equals another key value when they mean the same (1 and 1.00, Date and Timestamp). */
    private static Object norm(Object v) {
        if (v instanceof Number) {
            BigDecimal d = (BigDecimal) DataType.BigDecimalType.convertValue(v);
            return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        }
        if (v instanceof Date) {
            return ((Date) v).toInstant();
        }
        return v;
    }

    public static List<Object> key(Object[] row, int[] idx) {
        Object[] k = new Object[idx.length];
        for (int i = 0; i < idx.length; i++) {
            k[i] = norm(row[idx[i]]);
        }
        return Arrays.asList(k);
    }

    /** Rows by key, keys in order of first appearance. */
    public static Map<List<Object>, List<Object[]>> groups(List<Object[]> rows, int[] keyIdx) {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            groups.computeIfAbsent(key(row, keyIdx), k -> new ArrayList<>()).add(row);
        }
        return groups;
    }

    /** The first row of each distinct key. */
    public static List<Object[]> distinct(List<Object[]> rows, int[] keyIdx) {
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            if (seen.add(key(row, keyIdx))) {
                out.add(row);
            }
        }
        return out;
    }

    /** Sorts by items "expr [asc|desc]"; nulls come first in ascending order. */
    public static List<Object[]> sort(List<Object[]> rows, RowMeta meta, String... items) {
        Comparator<Object[]> order = null;
        for (String item : items) {
            String spec = item.trim();
            if (spec.isEmpty()) {
                continue;
            }
            boolean desc = false;
            String lower = spec.toLowerCase(Locale.ROOT);
            if (lower.endsWith(" desc") || lower.endsWith(" asc")) {
                desc = lower.endsWith(" desc");
                spec = spec.substring(0, spec.lastIndexOf(' ')).trim();
            }
            Expr e = Expr.parse(spec, meta);
            Comparator<Object[]> c = (a, b) -> compareNullsFirst(e.eval(a), e.eval(b));
            c = desc ? c.reversed() : c;
            order = order == null ? c : order.thenComparing(c);
        }
        List<Object[]> out = new ArrayList<>(rows);
        if (order != null) {
            out.sort(order);
        }
        return out;
    }

    private static int compareNullsFirst(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        Integer c = Expr.compare(a, b);
        return c == null ? 0 : c;
    }

    public static List<Object[]> limit(List<Object[]> rows, int start, int count) {
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = count < 0 ? rows.size() : (int) Math.min((long) from + count, rows.size());
        return new ArrayList<>(rows.subList(from, to));
    }

    public static List<Object[]> union(List<Object[]> first, List<Object[]> second, RowMeta meta, RowMeta other) {
        if (meta.getFieldCount() != other.getFieldCount()) {
            throw new AlgoException("Cannot union " + meta + " with " + other);
        }
        List<Object[]> out = new ArrayList<>(first);
        for (Object[] row : second) {
            Object[] values = new Object[row.length];
            for (int i = 0; i < row.length; i++) {
                values[i] = meta.getDataType(i).convertValue(row[i]);
            }
            out.add(values);
        }
        return out;
    }

    /** The fields kept by removeFields. */
    public static int[] remaining(RowMeta meta, String... removed) {
        Set<Integer> drop = new HashSet<>();
        for (String name : removed) {
            drop.add(meta.getFieldIndex(name.trim()));
        }
        int[] keep = new int[meta.getFieldCount() - drop.size()];
        for (int i = 0, j = 0; i < meta.getFieldCount(); i++) {
            if (!drop.contains(i)) {
                keep[j++] = i;
            }
        }
        return keep;
    }

    public static RowMeta pick(RowMeta meta, int[] idx) {
        Field[] fields = new Field[idx.length];
        for (int i = 0; i < idx.length; i++) {
            fields[i] = meta.getField(idx[i]).copy();
        }
        return new RowMeta(fields);
    }

    public static List<Object[]> pick(List<Object[]> rows, int[] idx) {
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] values = new Object[idx.length];
            for (int i = 0; i < idx.length; i++) {
                values[i] = row[idx[i]];
            }
            out.add(values);
        }
        return out;
    }

    public static RowMeta append(RowMeta meta, Field[] added) {
        Field[] fields = Arrays.copyOf(meta.getFields(), meta.getFieldCount() + added.length);
        System.arraycopy(added, 0, fields, meta.getFieldCount(), added.length);
        return new RowMeta(fields);
    }

    /** Each row with the values of the given expressions appended. */
    public static List<Object[]> append(List<Object[]> rows, List<Expr> exprs) {
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] values = Arrays.copyOf(row, row.length + exprs.size());
            for (int i = 0; i < exprs.size(); i++) {
                values[row.length + i] = exprs.get(i).eval(row);
            }
            out.add(values);
        }
        return out;
    }

    /** Each row with the given constants, converted to the fields' types, appended. */
    public static List<Object[]> append(List<Object[]> rows, Field[] fields, Object[] constants) {
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] values = Arrays.copyOf(row, row.length + fields.length);
            for (int i = 0; i < fields.length; i++) {
                Object v = constants == null || i >= constants.length ? null : constants[i];
                values[row.length + i] = fields[i].getDataType().convertValue(v);
            }
            out.add(values);
        }
        return out;
    }

    // ---- group by ----

    /** One aggregate: kind, the expression it reads (null for counting rows) and the result name. */
    public static final class Agg {
        final AggKind kind;
        final Expr expr;
        final int[] distinctIdx;
        final String alias;

        public Agg(AggKind kind, Expr expr, int[] distinctIdx, String alias) {
            this.kind = kind;
            this.expr = expr;
            this.distinctIdx = distinctIdx;
            this.alias = alias;
        }

        public static Agg of(RowMeta meta, AggKind kind, String field, String alias) {
            Expr e = field == null ? null : Expr.parse(field, meta);
            return new Agg(kind, e, null, alias != null ? alias : e != null ? e.getName() : kind.name().toLowerCase());
        }

        DataType type() {
            DataType in = expr == null ? null : expr.getType();
            switch (kind) {
                case COUNT:
                case COUNT_DISTINCT:
                    return DataType.LongType;
                case SUM:
                    return in == DataType.DoubleType ? DataType.DoubleType
                            : in == DataType.IntegerType || in == DataType.LongType ? DataType.LongType
                            : DataType.BigDecimalType;
                case AVG:
                    return in == DataType.DoubleType ? DataType.DoubleType : DataType.BigDecimalType;
                default:
                    return in;
            }
        }

        Object compute(List<Object[]> rows) {
            if (kind == AggKind.COUNT_DISTINCT) {
                Set<List<Object>> keys = new LinkedHashSet<>();
                for (Object[] row : rows) {
                    List<Object> k = key(row, distinctIdx);
                    if (!k.contains(null)) {
                        keys.add(k);
                    }
                }
                return (long) keys.size();
            }
            long count = 0;
            BigDecimal sum = null;
            Object best = null;
            for (Object[] row : rows) {
                Object v = expr == null ? Boolean.TRUE : expr.eval(row);
                if (v == null) {
                    continue;
                }
                count++;
                if (kind == AggKind.SUM || kind == AggKind.AVG) {
                    BigDecimal d = (BigDecimal) DataType.BigDecimalType.convertValue(v);
                    sum = sum == null ? d : sum.add(d);
                } else if (kind == AggKind.MIN || kind == AggKind.MAX) {
                    Integer c = best == null ? null : Expr.compare(v, best);
                    if (best == null || c != null && (kind == AggKind.MIN ? c < 0 : c > 0)) {
                        best = v;
                    }
                }
            }
            switch (kind) {
                case COUNT:
                    return count;
                case SUM:
                    return type().convertValue(sum);
                case AVG:
                    return sum == null ? null : type().convertValue(sum.divide(BigDecimal.valueOf(count), MathContext.DECIMAL128));
                default:
                    return best;
            }
        }
    }

    public static RowMeta groupMeta(RowMeta meta, int[] keyIdx, List<Agg> aggs) {
        Field[] fields = new Field[keyIdx.length + aggs.size()];
        for (int i = 0; i < keyIdx.length; i++) {
            fields[i] = meta.getField(keyIdx[i]).copy();
        }
        for (int i = 0; i < aggs.size(); i++) {
            fields[keyIdx.length + i] = new Field(aggs.get(i).alias, aggs.get(i).type());
        }
        return new RowMeta(fields);
    }

    /** One row per key: the key's values, then each aggregate. With no key fields, one row in all. */
    public static List<Object[]> group(List<Object[]> rows, int[] keyIdx, List<Agg> aggs) {
        Map<List<Object>, List<Object[]>> groups = groups(rows, keyIdx);
        if (keyIdx.length == 0 && groups.isEmpty()) {
            groups.put(List.of(), new ArrayList<>());
        }
        List<Object[]> out = new ArrayList<>(groups.size());
        for (List<Object[]> group : groups.values()) {
            Object[] values = new Object[keyIdx.length + aggs.size()];
            Object[] first = group.isEmpty() ? null : group.get(0);
            for (int i = 0; i < keyIdx.length; i++) {
                values[i] = first[keyIdx[i]];
            }
            for (int i = 0; i < aggs.size(); i++) {
                values[keyIdx.length + i] = aggs.get(i).compute(group);
            }
            out.add(values);
        }
        return out;
    }

    // ---- join ----

    /** Left fields, then the right fields whose names the left side does not have. */
    public static RowMeta joinMeta(RowMeta left, RowMeta right) {
        List<Field> fields = new ArrayList<>(Arrays.asList(left.getFields()));
        for (Field f : right.getFields()) {
            if (left.getFieldIndex(f.getName(), false) < 0) {
                fields.add(f.copy());
            }
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * Matching pairs {left, right}; a side without a match is null. Left rows keep their order, and
     * a full join adds the unmatched right rows at the end.
     */
    public static List<Object[][]> joinPairs(List<Object[]> left, List<Object[]> right, int[] leftKey,
                                             int[] rightKey, JoinKind kind) {
        Map<List<Object>, List<Object[]>> byKey = new LinkedHashMap<>();
        for (Object[] r : right) {
            List<Object> k = key(r, rightKey);
            if (!k.contains(null)) {
                byKey.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
            }
        }
        Set<Object[]> matched = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        List<Object[][]> pairs = new ArrayList<>();
        for (Object[] l : left) {
            List<Object> k = key(l, leftKey);
            List<Object[]> hits = k.contains(null) ? null : byKey.get(k);
            if (hits == null) {
                if (kind != JoinKind.INNER) {
                    pairs.add(new Object[][] {l, null});
                }
                continue;
            }
            for (Object[] r : hits) {
                pairs.add(new Object[][] {l, r});
                matched.add(r);
            }
        }
        if (kind == JoinKind.FULL) {
            for (Object[] r : right) {
                if (!matched.contains(r)) {
                    pairs.add(new Object[][] {null, r});
                }
            }
        }
        return pairs;
    }

    /**
     * Joined rows laid out as joinMeta: an absent side gives nulls, and a right key field dropped
     * for having the left key's name fills the left value when that is null (full joins).
     */
    public static List<Object[]> joinRows(List<Object[][]> pairs, RowMeta left, RowMeta right,
                                          String[] leftKeys, String[] rightKeys) {
        int[] rightKept = new int[right.getFieldCount()];
        int n = left.getFieldCount();
        for (int i = 0; i < rightKept.length; i++) {
            rightKept[i] = left.getFieldIndex(right.getField(i).getName(), false) < 0 ? n++ : -1;
        }
        List<Object[]> out = new ArrayList<>(pairs.size());
        for (Object[][] pair : pairs) {
            Object[] values = new Object[n];
            if (pair[0] != null) {
                System.arraycopy(pair[0], 0, values, 0, pair[0].length);
            }
            if (pair[1] != null) {
                for (int i = 0; i < rightKept.length; i++) {
                    if (rightKept[i] >= 0) {
                        values[rightKept[i]] = pair[1][i];
                    }
                }
                for (int i = 0; i < leftKeys.length; i++) {
                    int l = left.getFieldIndex(leftKeys[i]);
                    if (values[l] == null && leftKeys[i].equalsIgnoreCase(rightKeys[i])) {
                        values[l] = pair[1][right.getFieldIndex(rightKeys[i])];
                    }
                }
            }
            out.add(values);
        }
        return out;
    }

    /** All left fields, then all right fields, names kept even when both sides have them. */
    public static RowMeta concatMeta(RowMeta left, RowMeta right) {
        return append(left, right.getFields());
    }

    /** Joined rows laid out as concatMeta; an absent side gives nulls. */
    public static List<Object[]> concatRows(List<Object[][]> pairs, RowMeta left, RowMeta right) {
        int n = left.getFieldCount();
        List<Object[]> out = new ArrayList<>(pairs.size());
        for (Object[][] pair : pairs) {
            Object[] values = new Object[n + right.getFieldCount()];
            if (pair[0] != null) {
                System.arraycopy(pair[0], 0, values, 0, n);
            }
            if (pair[1] != null) {
                System.arraycopy(pair[1], 0, values, n, pair[1].length);
            }
            out.add(values);
        }
        return out;
    }

    /** Joined rows made of the left and the right select expressions; an absent side reads nulls. */
    public static List<Object[]> joinRows(List<Object[][]> pairs, RowMeta left, RowMeta right,
                                          List<Expr> leftSelect, List<Expr> rightSelect) {
        Object[] noLeft = new Object[left.getFieldCount()];
        Object[] noRight = new Object[right.getFieldCount()];
        List<Object[]> out = new ArrayList<>(pairs.size());
        for (Object[][] pair : pairs) {
            Object[] values = new Object[leftSelect.size() + rightSelect.size()];
            for (int i = 0; i < leftSelect.size(); i++) {
                values[i] = leftSelect.get(i).eval(pair[0] != null ? pair[0] : noLeft);
            }
            for (int i = 0; i < rightSelect.size(); i++) {
                values[leftSelect.size() + i] = rightSelect.get(i).eval(pair[1] != null ? pair[1] : noRight);
            }
            out.add(values);
        }
        return out;
    }

    public static RowMeta selectMeta(List<Expr> leftSelect, List<Expr> rightSelect) {
        List<Expr> all = new ArrayList<>(leftSelect);
        all.addAll(rightSelect);
        return Expr.toRowMeta(all);
    }
}
