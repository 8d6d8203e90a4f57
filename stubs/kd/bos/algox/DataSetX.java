/*
 * Stand-in for the platform's job data set (kd.bos.algox.DataSetX): a step of a job's plan. Its row
 * layout is known when it is made; its rows are computed when the job commits.
 */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowOps;
import kd.bos.algo.expr.Expr;

public class DataSetX {

    protected final JobSession session;
    protected final RowMeta rowMeta;
    private final Supplier<List<Object[]>> producer;
    private List<Object[]> computed;
    private int computedRun = -1;

    DataSetX(JobSession session, RowMeta rowMeta, Supplier<List<Object[]>> producer) {
        this.session = session;
        this.rowMeta = rowMeta;
        this.producer = producer;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** The rows of this step, computed once per run; each call gives copies the caller may change. */
    List<Object[]> rows() {
        if (computedRun != session.run()) {
            session.checkTime();
            computed = produce();
            computedRun = session.run();
        }
        List<Object[]> copy = new ArrayList<>(computed.size());
        for (Object[] row : computed) {
            copy.add(row.clone());
        }
        return copy;
    }

    protected List<Object[]> produce() {
        return producer.get();
    }

    DataSetX derive(RowMeta meta, Supplier<List<Object[]>> next) {
        return new DataSetX(session, meta, next);
    }

    public DataSetX map(MapFunction func) {
        if (func.getSourceRowMeta() == null) {
            func.setSourceRowMeta(rowMeta);
        }
        return derive(func.getResultRowMeta(), () -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[] row : rows()) {
                out.add(func.map(new RowX(row)).values());
            }
            return out;
        });
    }

    public DataSetX flatMap(FlatMapFunction func) {
        return derive(func.getResultRowMeta(), () -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[] row : rows()) {
                func.flatMap(new RowX(row), r -> out.add(r.values()));
            }
            return out;
        });
    }

    public DataSetX filter(String condition) {
        Expr e = Expr.parse(condition, rowMeta);
        return derive(rowMeta, () -> RowOps.filter(rows(), e));
    }

    public DataSetX filter(FilterFunction func) {
        return derive(rowMeta, () -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[] row : rows()) {
                if (func.test(new RowX(row))) {
                    out.add(row);
                }
            }
            return out;
        });
    }

    /** Rows of the given expressions, each "expr [as alias]" or a comma separated list of them. */
    public DataSetX select(String... fields) {
        List<Expr> exprs = RowOps.exprs(rowMeta, fields);
        return derive(Expr.toRowMeta(exprs), () -> RowOps.project(rows(), exprs));
    }

    public DataSetX removeFields(String... fields) {
        int[] keep = RowOps.remaining(rowMeta, fields);
        return derive(RowOps.pick(rowMeta, keep), () -> RowOps.pick(rows(), keep));
    }

    /** Each row with the fields added, holding the given values. */
    public DataSetX addFields(Field[] fields, Object[] values) {
        Field[] added = fields.clone();
        Object[] constants = values == null ? null : values.clone();
        return derive(RowOps.append(rowMeta, added), () -> RowOps.append(rows(), added, constants));
    }

    /** The first row of each distinct combination of the fields (of all fields when none is given). */
    public DataSetX distinct(String... fields) {
        int[] keys = fields.length == 0 ? RowOps.allIndexes(rowMeta) : RowOps.indexes(rowMeta, fields);
        return derive(rowMeta, () -> RowOps.distinct(rows(), keys));
    }

    public Grouper groupBy(String... fields) {
        return new Grouper(this, fields);
    }

    public JoinDataSetX join(DataSetX other) {
        return new JoinDataSetX(this, other, RowOps.JoinKind.INNER);
    }

    public JoinDataSetX leftJoin(DataSetX other) {
        return new JoinDataSetX(this, other, RowOps.JoinKind.LEFT);
    }

    public JoinDataSetX fullJoin(DataSetX other) {
        return new JoinDataSetX(this, other, RowOps.JoinKind.FULL);
    }

    /** Rows grouped by the key pairs given through on, on both sides, handed to the function. */
    public CoGroupDataSetX coGroup(DataSetX other, CoGroupFunction func) {
        return new CoGroupDataSetX(this, other, func);
    }

    /** When the job commits, the output gets this data set's rows. */
    public void output(Output output) {
        session.addOutput(this, output);
    }
}
