/*
 * Replaces every calculated-measure column with the text "-" in each row, and declares those
 * columns StringType in the result schema. The constructor resolves each measure name to a column
 * position before building the result schema, which depends on that list.
 */
package kd.macc.iba.faf.dataquery.func;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;

/**
 * 明细查询计算度量显示为“-”
 */
public class FAFReportQueryDetailCalMeasureMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    /**
     * Column positions of the calculated measures, resolved once in the constructor.
     */
    private final List<Integer> offsetCalMeasureNumbers;
    private final RowMeta resultRowMeta;

    public FAFReportQueryDetailCalMeasureMapFunction(final RowMeta rowMeta, final List<String> calMeasureNumberList) {
        this.offsetCalMeasureNumbers = new ArrayList<>(4);
        this.setSourceRowMeta(rowMeta);
        for (String calMeasureNumber : calMeasureNumberList) {
            // Every name must resolve to a column of rowMeta, since map writes to the returned
            // position without a check.
            this.offsetCalMeasureNumbers.add(rowMeta.getFieldIndex(calMeasureNumber));
        }
        // Must follow the loop because buildResultRowMeta reads the resolved positions.
        this.resultRowMeta = buildResultRowMeta();
    }

    @Override
    public Object[] map(final Row row) {
        final Object[] rowValues = ((AbstractRow) row).values();
        for (final Integer offsetCalMeasureNumber : this.offsetCalMeasureNumbers) {
            rowValues[offsetCalMeasureNumber] = "-";
        }

        return rowValues;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.resultRowMeta;
    }

    private RowMeta buildResultRowMeta() {
        final Field[] sourceFields = this.sourceRowMeta.getFields();
        final Field[] resultFields = new Field[sourceFields.length];

        for (int i = 0; i < sourceFields.length; i++) {
            final Field sourceFieldCopy = sourceFields[i].copy();
            // The int i is boxed, so contains matches by value against the stored positions.
            if (this.offsetCalMeasureNumbers.contains(i)) {
                sourceFieldCopy.setDataType(DataType.StringType);
            }
            resultFields[i] = sourceFieldCopy;
        }

        return new RowMeta(resultFields);
    }

}
