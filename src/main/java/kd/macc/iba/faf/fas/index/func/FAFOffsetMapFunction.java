/*
 * Rewrites the period column of each row through linkMap, turning a linked period into the
 * selected one. Null periods and periods not in the map stay as they are, and the row meta is
 * unchanged.
 */
package kd.macc.iba.faf.fas.index.func;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 期间偏移：把期间字段的值按映射换为对应的期间（联动期间 -> 所选期间），映射之外的值不变
 */
public class FAFOffsetMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final int periodIndex;
    private final Map<Long, Long> linkMap;

    public FAFOffsetMapFunction(RowMeta rowMeta, String periodFieldName, Map<Long, Long> linkMap) {
        this.rowMeta = rowMeta;
        this.periodIndex = rowMeta.getFieldIndex(periodFieldName);
        this.linkMap = linkMap;
    }

    @Override
    public RowX map(RowX row) {
        Long period = row.getLong(periodIndex);
        if (period != null && linkMap.containsKey(period)) {
            // The mapped Long is converted to the column's data type before it is written, so the
            // column keeps its declared type.
            row.set(periodIndex, rowMeta.getField(periodIndex).getDataType().convertValue(linkMap.get(period)));
        }
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
