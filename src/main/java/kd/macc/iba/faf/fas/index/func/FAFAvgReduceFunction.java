/*
 * Reduces each group of rows to one row holding the group field values and the average of the
 * aggregated field. The constructor resolves field positions in the input row meta once, so reduce
 * only reads by index.
 */
package kd.macc.iba.faf.fas.index.func;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.ReduceGroupFunction;
import kd.bos.algox.RowX;
import kd.macc.iba.faf.fas.index.IAggregateProcess;

/**
 * 平均值：每组一行，分组字段加聚合字段非空值的平均数（按指标比例尺）
 */
public class FAFAvgReduceFunction extends ReduceGroupFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta resultRowMeta;
    private final int[] groupIndexes;
    private final int valueIndex;
    private final int scale;

    public FAFAvgReduceFunction(RowMeta rowMeta, IAggregateProcess process, String fieldName) {
        String[] grouper = process.grouper();
        List<Field> fields = new ArrayList<>(grouper.length + 1);
        this.groupIndexes = new int[grouper.length];
        for (int i = 0; i < grouper.length; i++) {
            // Each group field must exist in the input meta; its definition is copied so the
            // result keeps the same type.
            groupIndexes[i] = rowMeta.getFieldIndex(grouper[i]);
            fields.add(rowMeta.getField(groupIndexes[i]).copy());
        }
        fields.add(new Field(fieldName, DataType.BigDecimalType));
        this.resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
        this.valueIndex = rowMeta.getFieldIndex(process.getAggKey());
        this.scale = process.getScale();
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        RowX result = null;
        BigDecimal sum = BigDecimal.ZERO;
        long count = 0L;
        for (RowX row : rows) {
            // Group values are taken from the first row, since every row of a group shares them.
            if (result == null) {
                result = new RowX(groupIndexes.length + 1);
                for (int i = 0; i < groupIndexes.length; i++) {
                    result.set(i, row.get(groupIndexes[i]));
                }
            }
            BigDecimal value = row.getBigDecimal(valueIndex);
            // Null values count neither in the sum nor in the divisor; for 1, null and 2 at scale
            // 2 the result is 3 / 2 = 1.50.
            if (value != null) {
                sum = sum.add(value);
                count++;
            }
        }
        if (result != null) {
            // A group whose values are all null gets a null average instead of a division by zero,
            // and a group with no rows emits nothing.
            result.set(groupIndexes.length, count == 0L ? null : sum.divide(BigDecimal.valueOf(count), scale, RoundingMode.HALF_UP));
            collector.collect(result);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
