/*
 * Reduce step, grouped by source id, that blanks certain columns on every row after the first.
 * These are the columns named as source fields of the given transfers. A header value that was
 * expanded across several entry rows is therefore counted only once. Transfers whose source field
 * is not in the layout are skipped.
 */
package kd.macc.iba.faf.datasync.exec.func;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.ReduceGroupFunction;
import kd.bos.algox.RowX;
import kd.macc.iba.faf.datasync.exec.data.DataSyncTransfer;

/**
 * 多分录展开：同一源数据（按 id 分组）展开的多行中，取表头字段的度量只保留在第一行，其余行清空
 */
public class MultiEntryClearMapFunction extends ReduceGroupFunction {

    private static final long serialVersionUID = 3599457231167390367L;

    private final RowMeta rowMeta;

    private final List<Integer> clearIndexes = new ArrayList<>();

    public MultiEntryClearMapFunction(RowMeta rowMeta, List<DataSyncTransfer> transfers) {
        this.rowMeta = rowMeta;
        for (DataSyncTransfer transfer : transfers) {
            int index = rowMeta.getFieldIndex(transfer.getSourceFieldName(), false);
            if (index >= 0) {
                clearIndexes.add(index);
            }
        }
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        boolean first = true;
        for (RowX row : rows) {
            // Which row counts as first depends on the order the group delivers its rows. The
            // other rows are cleared in place.
            if (!first) {
                for (int index : clearIndexes) {
                    row.set(index, null);
                }
            }
            first = false;
            collector.collect(row);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
