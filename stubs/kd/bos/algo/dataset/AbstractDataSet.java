/*
 * Stand-in for the platform's base data set (kd.bos.algo.dataset.AbstractDataSet). A subclass gives
 * its rows through createIterator and its layout through createTargetRowMeta (or the rowMeta field);
 * both are asked for only when first needed. Every operation reads the rows not read yet and gives a
 * new in-memory data set.
 */
package kd.bos.algo.dataset;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.env.Environment;
import kd.bos.algo.expr.Expr;

public abstract class AbstractDataSet implements DataSet {

    protected RowMeta rowMeta;
    protected final String name;
    protected final Environment env;
    private Iterator<Row> rows;
    private boolean closed;

    protected AbstractDataSet(String name, Environment env) {
        this.name = name;
        this.env = env;
    }

    protected abstract InnerRowIterator createIterator();

    protected abstract RowMeta createTargetRowMeta();

    /** Releases what the subclass holds; called once, by the first close. */
    protected void realClose() {
    }

    @Override
    public RowMeta getRowMeta() {
        if (rowMeta == null) {
            rowMeta = createTargetRowMeta();
        }
        return rowMeta;
    }

    private Iterator<Row> rows() {
        if (closed) {
            throw new AlgoException("Data set " + name + " is closed");
        }
        if (rows == null) {
            rows = createIterator();
        }
        return rows;
    }

    @Override
    public boolean hasNext() {
        return rows().hasNext();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows().next();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            realClose();
        }
    }

    /** The values of the rows not read yet; they count as read afterwards. */
    protected List<Object[]> drain() {
        RowMeta meta = getRowMeta();
        List<Object[]> list = new ArrayList<>();
        while (hasNext()) {
            Row row = next();
            if (row instanceof AbstractRow) {
                list.add(((AbstractRow) row).values());
            } else {
                Object[] values = new Object[meta.getFieldCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(i);
                }
                list.add(values);
            }
        }
        return list;
    }

    private DataSet result(RowMeta meta, List<Object[]> list) {
        return new ListDataSet(env, meta, list, null);
    }

    @Override
    public DataSet copy() {
        RowMeta meta = getRowMeta();
        List<Object[]> rest = drain();
        List<Object[]> mine = new ArrayList<>(rest.size());
        List<Object[]> theirs = new ArrayList<>(rest.size());
        for (Object[] values : rest) {
            mine.add(values.clone());
            theirs.add(values.clone());
        }
        Iterator<Object[]> it = mine.iterator();
        rows = new InnerRowIterator() {
            @Override
            public boolean _hasNext() {
                return it.hasNext();
            }

            @Override
            public Row _next() {
                return RowFactory.createRow(meta, it.next());
            }
        };
        return result(meta, theirs);
    }

    @Override
    public DataSet select(String... fields) {
        List<Expr> exprs = RowOps.exprs(getRowMeta(), fields);
        return result(Expr.toRowMeta(exprs), RowOps.project(drain(), exprs));
    }

    @Override
    public DataSet filter(String condition) {
        Expr e = Expr.parse(condition, getRowMeta());
        return result(getRowMeta(), RowOps.filter(drain(), e));
    }

    @Override
    public DataSet filter(FilterFunction func) {
        RowMeta meta = getRowMeta();
        List<Object[]> kept = new ArrayList<>();
        for (Object[] values : drain()) {
            if (func.test(RowFactory.createRow(meta, values))) {
                kept.add(values);
            }
        }
        return result(meta, kept);
    }

    @Override
    public DataSet map(MapFunction func) {
        if (func.getSourceRowMeta() == null) {
            func.setSourceRowMeta(getRowMeta());
        }
        RowMeta meta = getRowMeta();
        RowMeta target = func.getResultRowMeta();
        List<Object[]> mapped = new ArrayList<>();
        for (Object[] values : drain()) {
            mapped.add(func.map(RowFactory.createRow(meta, values)));
        }
        return result(target, mapped);
    }

    @Override
    public DataSet removeFields(String... fields) {
        int[] keep = RowOps.remaining(getRowMeta(), fields);
        return result(RowOps.pick(getRowMeta(), keep), RowOps.pick(drain(), keep));
    }

    @Override
    public DataSet addField(String expression, String alias) {
        return addFields(new String[] {expression}, new String[] {alias});
    }

    @Override
    public DataSet addFields(String[] expressions, String[] aliases) {
        List<Expr> exprs = new ArrayList<>();
        Field[] fields = new Field[expressions.length];
        for (int i = 0; i < expressions.length; i++) {
            Expr e = Expr.parse(expressions[i], getRowMeta());
            exprs.add(e);
            fields[i] = new Field(aliases[i], e.getType());
        }
        return result(RowOps.append(getRowMeta(), fields), RowOps.append(drain(), exprs));
    }

    @Override
    public GroupbyDataSet groupBy(String... fields) {
        return new GroupbyDataSet(env, getRowMeta(), drain(), fields == null ? new String[0] : fields);
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return joinWith(other, RowOps.JoinKind.INNER);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return joinWith(other, RowOps.JoinKind.LEFT);
    }

    @Override
    public JoinDataSet fullJoin(DataSet other) {
        return joinWith(other, RowOps.JoinKind.FULL);
    }

    private JoinDataSet joinWith(DataSet other, RowOps.JoinKind kind) {
        return new JoinDataSet(env, getRowMeta(), drain(), other.getRowMeta(), valuesOf(other), kind);
    }

    private static List<Object[]> valuesOf(DataSet other) {
        if (other instanceof AbstractDataSet) {
            return ((AbstractDataSet) other).drain();
        }
        List<Object[]> list = new ArrayList<>();
        int n = other.getRowMeta().getFieldCount();
        for (Row row : other) {
            Object[] values = new Object[n];
            for (int i = 0; i < n; i++) {
                values[i] = row.get(i);
            }
            list.add(values);
        }
        return list;
    }

    @Override
    public DataSet union(DataSet other) {
        RowMeta meta = getRowMeta();
        return result(meta, RowOps.union(drain(), valuesOf(other), meta, other.getRowMeta()));
    }

    @Override
    public DataSet orderBy(String... fields) {
        return result(getRowMeta(), RowOps.sort(drain(), getRowMeta(), fields));
    }

    @Override
    public DataSet distinct() {
        return result(getRowMeta(), RowOps.distinct(drain(), RowOps.allIndexes(getRowMeta())));
    }

    @Override
    public DataSet top(int count) {
        return limit(0, count);
    }

    @Override
    public DataSet limit(int start, int count) {
        return result(getRowMeta(), RowOps.limit(drain(), start, count));
    }

    @Override
    public CachedDataSet cache(CacheHint hint) {
        return CachedDataSet.store(java.util.UUID.randomUUID().toString(), getRowMeta(), drain(), hint);
    }

    @Override
    public String toString() {
        return name + getRowMeta();
    }
}
