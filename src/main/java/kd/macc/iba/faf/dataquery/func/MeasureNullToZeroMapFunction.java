/*
 * Replaces null in the listed measure columns with BigDecimal.ZERO and leaves the schema
 * unchanged. The constructor resolves each measure name to a column position once. Names not found
 * in the row resolve to -1 and are skipped per row.
 */
package kd.macc.iba.faf.dataquery.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;

public class MeasureNullToZeroMapFunction extends MapFunction {

    private static final long serialVersionUID = -2698703728326884634L;
    private final List<Integer> measureIndexes;

    public MeasureNullToZeroMapFunction(final RowMeta rowMeta, final List<String> measureNumbers) {
        this.measureIndexes = new ArrayList<>(16);
        this.setSourceRowMeta(rowMeta);
        for (final String measureNumber : measureNumbers) {
            this.measureIndexes.add(rowMeta.getFieldIndex(measureNumber, false));
        }
    }

    @Override
    public Object[] map(final Row row) {
        final Object[] rowValues = ((AbstractRow) row).values();
        for (final Integer measureIndex : this.measureIndexes) {
            // Non-null values are never touched, whatever their type, and the array is changed in
            // place.
            if (measureIndex != -1 && rowValues[measureIndex] == null) {
                rowValues[measureIndex] = BigDecimal.ZERO;
            }
        }
        return rowValues;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

}
