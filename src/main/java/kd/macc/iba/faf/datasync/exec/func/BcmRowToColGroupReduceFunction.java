/*
 * Reduce step that pivots consolidation rows into one row per group. The constructor keeps every
 * input column except _faf_FMoney and the dimensions named in any member combination. It then
 * appends one decimal column per measure, in the iteration order of importMeasureMap. For each
 * group, reduce copies the kept columns from the first row only. For every measure, it adds up the
 * money of the rows whose members match that measure's combination. Kept columns that differ
 * between rows of one group therefore show only the first row's values.
 */
package kd.macc.iba.faf.datasync.exec.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.ReduceGroupFunction;
import kd.bos.algox.RowX;

/**
 * 合并报表行转列：一组（度量成员以外的维度相同）中，每个度量取成员组合相符的各行金额（_faf_FMoney）之和，
 * 输出一行：分组的维度，再加每个度量一列
 */
public class BcmRowToColGroupReduceFunction extends ReduceGroupFunction {

    private static final long serialVersionUID = 6836104785829096133L;

    private final RowMeta rowMeta;

    private final RowMeta resultRowMeta;

    private final List<Integer> keepIndexes = new ArrayList<>();

    private final List<Map<String, String>> memberCombinations = new ArrayList<>();

    private final int moneyIndex;

    public BcmRowToColGroupReduceFunction(RowMeta rowMeta, String[] importDimension, Map<Map<String, String>, String> importMeasureMap) {
        this.rowMeta = rowMeta;
        this.moneyIndex = rowMeta.getFieldIndex("_faf_FMoney");
        // Gathers every dimension named by any combination. These columns are dropped from the
        // output because the measure columns take their place.
        Set<String> memberDims = new HashSet<>();
        for (Map<String, String> combination : importMeasureMap.keySet()) {
            memberDims.addAll(combination.keySet());
        }
        List<Field> fields = new ArrayList<>();
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            Field field = rowMeta.getField(i);
            if (i != moneyIndex && !memberDims.contains(field.getName())) {
                keepIndexes.add(i);
                fields.add(field);
            }
        }
        // memberCombinations and the appended fields are filled in the same loop, so the sum at
        // position m is written to column keepIndexes.size() + m.
        for (Map.Entry<Map<String, String>, String> measure : importMeasureMap.entrySet()) {
            memberCombinations.add(measure.getKey());
            fields.add(new Field(measure.getValue(), DataType.BigDecimalType));
        }
        this.resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        RowX result = null;
        BigDecimal[] sums = new BigDecimal[memberCombinations.size()];
        for (RowX row : rows) {
            if (result == null) {
                result = new RowX(resultRowMeta.getFieldCount());
                for (int i = 0; i < keepIndexes.size(); i++) {
                    result.set(i, row.get(keepIndexes.get(i)));
                }
            }
            for (int m = 0; m < memberCombinations.size(); m++) {
                if (matches(row, memberCombinations.get(m))) {
                    BigDecimal money = row.getBigDecimal(moneyIndex);
                    // A row that matches several combinations counts toward each of them. For
                    // example, two matching rows with money 10 and 5 give 15, and a row with null
                    // money adds zero.
                    sums[m] = (sums[m] == null ? BigDecimal.ZERO : sums[m]).add(money == null ? BigDecimal.ZERO : money);
                }
            }
        }
        // A group with no rows emits nothing.
        if (result == null) {
            return;
        }
        for (int m = 0; m < sums.length; m++) {
            // A measure that no row matched is written as zero, not null.
            result.set(keepIndexes.size() + m, sums[m] == null ? BigDecimal.ZERO : sums[m]);
        }
        collector.collect(result);
    }

    private boolean matches(RowX row, Map<String, String> combination) {
        for (Map.Entry<String, String> member : combination.entrySet()) {
            // A combination that names a column missing from the layout never matches. Values are
            // compared as strings, so a null cell matches only a null member value.
            int index = rowMeta.getFieldIndex(member.getKey(), false);
            if (index < 0 || !Objects.equals(member.getValue(), row.getString(index))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
