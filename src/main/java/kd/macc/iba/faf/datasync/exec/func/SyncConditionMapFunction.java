/*
 * Zeroes the measure columns of every row that fails the sync condition and leaves the row layout
 * and all other values unchanged. The condition is built once from the DataSyncCondition in the
 * constructor and is then checked for each row against the input row meta.
 */
package kd.macc.iba.faf.datasync.exec.func;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.iba.faf.datasync.exec.data.DataSyncCondition;
import kd.macc.iba.faf.util.CalculateCondition;
import kd.macc.iba.faf.util.ConditionExecutor;

/**
 * 同步条件：不满足条件的行，度量置为零
 */
public class SyncConditionMapFunction extends MapFunction {

    private static final long serialVersionUID = 4917658009263712290L;

    private final RowMeta rowMeta;

    private final CalculateCondition condition;

    private final int[] measureIndexes;

    public SyncConditionMapFunction(RowMeta rowMeta, DataSyncCondition dataSyncCondition) {
        this.rowMeta = rowMeta;
        this.condition = dataSyncCondition.toCalculateCondition();
        // Measures missing from the row layout give index -1 and are dropped here, so map only
        // writes columns that exist in the row.
        this.measureIndexes = dataSyncCondition.getMeasures().stream()
                .mapToInt(measure -> rowMeta.getFieldIndex(measure, false)).filter(index -> index >= 0).toArray();
    }

    @Override
    public RowX map(RowX rowX) {
        if (!ConditionExecutor.exeCondition(rowX, condition, rowMeta)) {
            for (int index : measureIndexes) {
                // Rows that fail get BigDecimal.ZERO in every listed measure column; rows that
                // pass are returned untouched.
                rowX.set(index, BigDecimal.ZERO);
            }
        }
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
