/*
 * Map step that turns inventory balance rows into values for a single pull period. The result
 * layout copies the input, retypes period to long, and appends any source measure that the input
 * lacks. A row is current when its period integer equals periodInteger. It is carried when it
 * started earlier and its endperiod reaches at least periodInteger. Rows that are neither get id
 * 0. Quantity measures always take their _bal column. Other measures keep their value only on
 * current rows. Period is replaced by periodId.
 */
package kd.macc.iba.faf.datasync.exec.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 存货期间余额取值：数量类度量（qty、baseqty、qty2nd）取结存字段（加 _bal）；
 * 本期（period 等于取数期间整数）的行其他度量取本行的值，以前期间结转来的行其他度量为零；
 * period 换为取数期间 id。不属于取数期间的行 id 置为 0。
 */
public class InvMeasureValueMapFunction extends MapFunction {

    private static final long serialVersionUID = -6047380520045716466L;

    private static final Set<String> BALANCE_MEASURES = new HashSet<>(Arrays.asList("qty", "baseqty", "qty2nd"));

    private final RowMeta rowMeta;

    private final RowMeta resultRowMeta;

    private final List<String> sourceMeasures;

    private final Long periodId;

    private final Integer periodInteger;

    public InvMeasureValueMapFunction(RowMeta rowMeta, Set<String> sourceMeasures, Long periodId, Integer periodInteger) {
        this.rowMeta = rowMeta;
        this.sourceMeasures = new ArrayList<>(sourceMeasures);
        this.periodId = periodId;
        this.periodInteger = periodInteger;
        List<Field> fields = new ArrayList<>();
        for (Field field : rowMeta.getFields()) {
            fields.add("period".equals(field.getName()) ? new Field("period", DataType.LongType) : field);
        }
        for (String measure : this.sourceMeasures) {
            if (rowMeta.getFieldIndex(measure, false) < 0) {
                fields.add(new Field(measure, DataType.BigDecimalType));
            }
        }
        this.resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
    }

    @Override
    public RowX map(RowX rowX) {
        Object[] values = new Object[resultRowMeta.getFieldCount()];
        // Values are copied by position, so the appended measure columns start out null.
        System.arraycopy(rowX.values(), 0, values, 0, rowX.values().length);
        RowX result = new RowX(values);
        Integer period = toInteger(rowX.get(rowMeta.getFieldIndex("period")));
        int endIndex = rowMeta.getFieldIndex("endperiod", false);
        Integer endPeriod = endIndex < 0 ? null : toInteger(rowX.get(endIndex));
        boolean current = period != null && period.equals(periodInteger);
        // For example, with periodInteger 202403, a row with period 202401 and endperiod 202412 is
        // carried. The same row with endperiod 202402, or with no endperiod, is neither current
        // nor carried.
        boolean carried = period != null && period < periodInteger && endPeriod != null && endPeriod >= periodInteger;
        if (!current && !carried) {
            result.set(resultRowMeta.getFieldIndex("id"), 0L);
        }
        for (String measure : sourceMeasures) {
            int index = resultRowMeta.getFieldIndex(measure);
            if (BALANCE_MEASURES.contains(measure)) {
                int balIndex = rowMeta.getFieldIndex(measure + "_bal", false);
                // If the input has no _bal column for the measure, the value is zero.
                result.set(index, balIndex < 0 ? BigDecimal.ZERO : rowX.getBigDecimal(balIndex));
            } else if (!current) {
                result.set(index, BigDecimal.ZERO);
            }
        }
        result.set(resultRowMeta.getFieldIndex("period"), periodId);
        return result;
    }

    private static Integer toInteger(Object value) {
        return value == null ? null : ((Number) DataType.IntegerType.convertValue(value)).intValue();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
