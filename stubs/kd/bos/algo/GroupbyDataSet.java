/*
 * Stand-in for the platform's grouped data set (kd.bos.algo.GroupbyDataSet): aggregates are added
 * one by one, then finish gives one row per group: the group fields, then each aggregate. With no
 * group fields all rows make one group.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.dataset.ListDataSet;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.dataset.RowOps;
import kd.bos.algo.dataset.RowOps.Agg;
import kd.bos.algo.dataset.RowOps.AggKind;
import kd.bos.algo.env.Environment;

public class GroupbyDataSet {

    private final Environment env;
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private final int[] keys;
    private final List<Agg> aggs = new ArrayList<>();

    /** Made by DataSet.groupBy over the rows it read. */
    public GroupbyDataSet(Environment env, RowMeta rowMeta, List<Object[]> rows, String[] groupFields) {
        this.env = env;
        this.rowMeta = rowMeta;
        this.rows = rows;
        this.keys = RowOps.indexes(rowMeta, groupFields);
    }

    private GroupbyDataSet add(AggKind kind, String field, String alias) {
        aggs.add(Agg.of(rowMeta, kind, field, alias));
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return add(AggKind.SUM, field, null);
    }

    public GroupbyDataSet sum(String field, String alias) {
        return add(AggKind.SUM, field, alias);
    }

    /** The number of rows, named "count". */
    public GroupbyDataSet count() {
        return add(AggKind.COUNT, null, "count");
    }

    /** The number of rows, named alias. */
    public GroupbyDataSet count(String alias) {
        return add(AggKind.COUNT, null, alias);
    }

    /** The number of distinct non-null combinations of the fields. */
    public GroupbyDataSet countDistinct(String[] fields, String alias) {
        aggs.add(new Agg(AggKind.COUNT_DISTINCT, null, RowOps.indexes(rowMeta, fields), alias));
        return this;
    }

    public GroupbyDataSet avg(String field) {
        return add(AggKind.AVG, field, null);
    }

    public GroupbyDataSet avg(String field, String alias) {
        return add(AggKind.AVG, field, alias);
    }

    public GroupbyDataSet max(String field) {
        return add(AggKind.MAX, field, null);
    }

    public GroupbyDataSet max(String field, String alias) {
        return add(AggKind.MAX, field, alias);
    }

    public GroupbyDataSet min(String field) {
        return add(AggKind.MIN, field, null);
    }

    public GroupbyDataSet min(String field, String alias) {
        return add(AggKind.MIN, field, alias);
    }

    public DataSet finish() {
        return new ListDataSet(env, RowOps.groupMeta(rowMeta, keys, aggs), RowOps.group(rows, keys, aggs), null);
    }

    /** The rows the function collects, called once per group with the group's rows. */
    public DataSet reduceGroup(ReduceGroupFunctionWithCollector func) {
        if (func.getSourceRowMeta() == null) {
            func.setSourceRowMeta(rowMeta);
        }
        RowMeta target = func.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : RowOps.groups(rows, keys).values()) {
            Iterator<Object[]> it = group.iterator();
            func.reduce(new Iterator<Row>() {
                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                @Override
                public Row next() {
                    return RowFactory.createRow(rowMeta, it.next());
                }
            }, out::add);
        }
        return new ListDataSet(env, target, out, null);
    }
}
