/*
 * Co-group step that fills the calculated measures of this period's summary rows from the matching
 * previous-period row, then adds rows for combinations that are missing in this period. Only the
 * first previous row of a group is used. A complement is built only when the group has no current
 * row, a previous row exists, and the calculation flag is exactly true. The complement gets a
 * fresh global id and is marked as a summary row (collectstatus 1), operationstatus 0 and
 * summaryid SUMMARY_INSERT, so it is treated as a new summary row downstream.
 */
package kd.macc.iba.faf.datasync.exec.func;

import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.macc.iba.faf.datasync.exec.data.DataExecCalculate;

/**
 * 汇总时计算：本期汇总行（左）按期间以外的维度与上期汇总行（右）关联，填写计算度量；
 * 上期有、本期没有且需累计的维度组合补一行本期汇总行（新增，普通度量为零）。
 * 右侧行的字段布局为左侧去掉末尾的 summaryid。
 */
public class CalcAndComplementCoGroupFunction extends CoGroupFunction {

    private static final long serialVersionUID = -2993893214541617434L;

    private final RowMeta rowMeta;

    private final DataExecCalculate calculate;

    private final int collectStatusIndex;

    private final int operationStatusIndex;

    private final int summaryIdIndex;

    public CalcAndComplementCoGroupFunction(RowMeta rowMeta, DataExecCalculate calculate) {
        this.rowMeta = rowMeta;
        this.calculate = calculate;
        this.collectStatusIndex = rowMeta.getFieldIndex("collectstatus");
        this.operationStatusIndex = rowMeta.getFieldIndex("operationstatus");
        this.summaryIdIndex = rowMeta.getFieldIndex("summaryid");
    }

    @Override
    public void coGroup(Iterable<RowX> currents, Iterable<RowX> previous, Collector collector) {
        Iterator<RowX> preIterator = previous.iterator();
        RowX pre = preIterator.hasNext() ? preIterator.next() : null;
        boolean haveCurrent = false;
        for (RowX current : currents) {
            haveCurrent = true;
            // Runs for every current row even when pre is null; fillCalcMeasures must cope with a
            // missing previous row.
            calculate.fillCalcMeasures(rowMeta, current, pre);
            collector.collect(current);
        }
        if (haveCurrent || pre == null || !Boolean.TRUE.equals(calculate.getCalc())) {
            return;
        }
        RowX complement = calculate.complement(rowMeta, pre, DB.genGlobalLongId());
        // complement may return null, and then nothing is added for the group.
        if (complement != null) {
            complement.set(collectStatusIndex, 1L);
            complement.set(operationStatusIndex, 0L);
            complement.set(summaryIdIndex, IncrementSummaryCoGroupFunction.SUMMARY_INSERT);
            collector.collect(complement);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
