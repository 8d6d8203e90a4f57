/*
 * Overwrites the analysis period column of every row with one fixed value, so rows from detail
 * periods count under the analysed period before grouping; the row meta passes through unchanged.
 */
package kd.macc.iba.faf.fas.index.func;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 上卷：把明细期间的行都记到所分析的期间上，之后按分组汇总
 */
public class FAFIndexRollUpMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final int periodIndex;
    private final Object periodValue;

    public FAFIndexRollUpMapFunction(RowMeta rowMeta, String analysisPeriodField, Integer analysisPeriodValue) {
        this.rowMeta = rowMeta;
        this.periodIndex = rowMeta.getFieldIndex(analysisPeriodField);
        // The value is converted to the column's own data type once here, not for each row.
        this.periodValue = rowMeta.getField(periodIndex).getDataType().convertValue(analysisPeriodValue);
    }

    @Override
    public RowX map(RowX row) {
        row.set(periodIndex, periodValue);
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
