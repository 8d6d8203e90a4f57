/*
 * Co-group step for recalculation that emits rows only when the calculation flag is exactly true;
 * otherwise the whole group is dropped. Each current row gets its calculated measures from the
 * first previous-period row and a _dbflag of 2. A group with only a previous row gets a complement
 * row with a fresh global id and a _dbflag of 1, provided complement returns a row.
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
 * 重算：本期汇总行（左）按期间以外的维度与上期汇总行（右）关联，重算计算度量并标记 _dbflag 为 2（更新）；
 * 上期有、本期没有且需累计的维度组合补一行本期汇总行，标记 _dbflag 为 1（新增）。
 */
public class RecalcAndComplementCoGroupFunction extends CoGroupFunction {

    private static final long serialVersionUID = 8207349170052466187L;

    private final RowMeta rowMeta;

    private final DataExecCalculate calculate;

    private final int dbFlagIndex;

    public RecalcAndComplementCoGroupFunction(RowMeta rowMeta, DataExecCalculate calculate) {
        this.rowMeta = rowMeta;
        this.calculate = calculate;
        this.dbFlagIndex = rowMeta.getFieldIndex("_dbflag");
    }

    @Override
    public void coGroup(Iterable<RowX> currents, Iterable<RowX> previous, Collector collector) {
        // This check comes before the loop, so unlike CalcAndComplementCoGroupFunction, current
        // rows are dropped as well when calculation is off.
        if (!Boolean.TRUE.equals(calculate.getCalc())) {
            return;
        }
        Iterator<RowX> preIterator = previous.iterator();
        RowX pre = preIterator.hasNext() ? preIterator.next() : null;
        boolean haveCurrent = false;
        for (RowX current : currents) {
            haveCurrent = true;
            calculate.fillCalcMeasures(rowMeta, current, pre);
            current.set(dbFlagIndex, 2);
            collector.collect(current);
        }
        if (haveCurrent || pre == null) {
            return;
        }
        RowX complement = calculate.complement(rowMeta, pre, DB.genGlobalLongId());
        if (complement != null) {
            complement.set(dbFlagIndex, 1);
            collector.collect(complement);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
