/*
 * Prepares rows for output: columns with an enum mapping get their raw values replaced by display
 * text, and Timestamp values in other columns become epoch milliseconds. buildResultRowMeta runs
 * once in the constructor. It retypes Timestamp columns to LongType and mapped columns to
 * StringType. map walks the result fields by position, which are the same positions as the source
 * values.
 */
package kd.macc.iba.faf.dataquery.func;

import java.sql.Timestamp;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.datatype.DateType;
import kd.bos.orm.util.CollectionUtils;

public class FAFQingAnalysisEnumDimensionMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    /**
     * Column name to a map from raw value to display text.
     */
    private final Map<String, Map<Object, String>> enumDimensionDataMap;
    private final RowMeta resultRowMeta;

    public FAFQingAnalysisEnumDimensionMapFunction(final RowMeta rowMeta,
                                                   final Map<String, Map<Object, String>> enumDimensionDataMap) {
        this.sourceRowMeta = rowMeta;
        this.enumDimensionDataMap = enumDimensionDataMap;
        // Must come after both fields above are set, because buildResultRowMeta reads them.
        this.resultRowMeta = buildResultRowMeta();
    }

    @Override
    public Object[] map(final Row row) {
        final Object[] rowValues = ((AbstractRow) row).values();
        final Field[] fields = this.resultRowMeta.getFields();
        for (int i = 0; i < fields.length; i++) {
            final Map<Object, String> enumItemMap = this.enumDimensionDataMap.get(fields[i].getName());
            final Object rowValue = rowValues[i];

            if (!CollectionUtils.isEmpty(enumItemMap)) {
                // An unmapped value falls back to its text form, so a null raw value becomes the
                // text "null" unless the map has a null key.
                rowValues[i] = enumItemMap.getOrDefault(rowValue, String.valueOf(rowValue));
            } else if (rowValue instanceof Timestamp) {
                rowValues[i] = ((Timestamp) rowValue).getTime();
            }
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
            // An enum mapping takes precedence over the Timestamp check for the declared type, as in map.
            if (!CollectionUtils.isEmpty(this.enumDimensionDataMap.get(sourceFieldCopy.getName()))) {
                sourceFieldCopy.setDataType(DataType.StringType);
            } else if (DateType.TimestampType.equals(sourceFields[i].getDataType())) {
                sourceFieldCopy.setDataType(DataType.LongType);
            }
            resultFields[i] = sourceFieldCopy;
        }

        return new RowMeta(resultFields);
    }

}
