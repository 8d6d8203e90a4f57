/*
 * Stand-in for the platform's grouping of a job data set (kd.bos.algox.Grouper). Each aggregate is
 * added to the grouper and gives a data set of one row per group: the group fields, then every
 * aggregate added so far.
 */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowOps;
import kd.bos.algo.dataset.RowOps.Agg;
import kd.bos.algo.dataset.RowOps.AggKind;

public class Grouper {

    private final DataSetX source;
    private final int[] keys;
    private final List<Agg> aggs = new ArrayList<>();

    Grouper(DataSetX source, String[] fields) {
        this.source = source;
        this.keys = RowOps.indexes(source.getRowMeta(), fields);
    }

    private DataSetX add(AggKind kind, String field, String alias) {
        aggs.add(Agg.of(source.getRowMeta(), kind, field, alias));
        List<Agg> now = new ArrayList<>(aggs);
        return source.derive(RowOps.groupMeta(source.getRowMeta(), keys, now),
                () -> RowOps.group(source.rows(), keys, now));
    }

    public DataSetX sum(String field) {
        return add(AggKind.SUM, field, null);
    }

    public DataSetX sum(String field, String alias) {
        return add(AggKind.SUM, field, alias);
    }

    /** The number of rows whose field is not null, named alias. */
    public DataSetX count(String field, String alias) {
        return add(AggKind.COUNT, field, alias);
    }

    public DataSetX max(String field, String alias) {
        return add(AggKind.MAX, field, alias);
    }

    public DataSetX min(String field, String alias) {
        return add(AggKind.MIN, field, alias);
    }

    /** The rows the function collects, called once per group with the group's rows. */
    public DataSetX reduceGroup(ReduceGroupFunction func) {
        RowMeta target = func.getResultRowMeta();
        return source.derive(target, () -> {
            List<Object[]> out = new ArrayList<>();
            for (List<Object[]> group : RowOps.groups(source.rows(), keys).values()) {
                List<RowX> rows = new ArrayList<>(group.size());
                for (Object[] row : group) {
                    rows.add(new RowX(row));
                }
                func.reduce(rows, r -> out.add(r.values()));
            }
            return out;
        });
    }
}
