/*
 * Evaluates a CalculateCondition on one RowX, resolving each field name through the RowMeta, where
 * a missing column reads as null. It either gives the measure value or tests only the filter; one
 * form renames fields through a map first.
 */
package kd.macc.iba.faf.util;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * 在一行数据上执行取数条件，字段按名称从行中读取（行中没有的字段为空）
 */
public class ConditionExecutor {

    /**
     * 条件成立时为取值表达式的值，否则为零
     */
    public static BigDecimal exeMeasureCondition(RowX rowX, CalculateCondition condition, RowMeta rowMeta) {
        CalculateCondition.Row row = row(rowX, rowMeta);
        // A failing filter zeroes the measure before the value is evaluated.
        if (condition.getFilter() != null && !CalculateCondition.truth(condition.getFilter().eval(row))) {
            return BigDecimal.ZERO;
        }
        if (condition.getValue() == null) {
            return BigDecimal.ZERO;
        }
        // A non-numeric value, e.g. 'abc', also gives zero rather than null.
        BigDecimal value = CalculateCondition.number(condition.getValue().eval(row));
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * 条件是否成立；没有条件时成立
     */
    public static boolean exeCondition(RowX rowX, CalculateCondition condition, RowMeta rowMeta) {
        return condition.getFilter() == null || CalculateCondition.truth(condition.getFilter().eval(row(rowX, rowMeta)));
    }

    /**
     * 条件是否成立，条件中的字段按 fieldMap 换成行中的列（fieldMap 中没有的按原名读取）
     */
    public static boolean exeCondition(RowX rowX, CalculateCondition condition, RowMeta rowMeta, Map<String, String> fieldMap) {
        CalculateCondition.Row row = row(rowX, rowMeta);
        // Each condition field is looked up in fieldMap first; the mapped column name is then read
        // from the row.
        return condition.getFilter() == null
                || CalculateCondition.truth(condition.getFilter().eval(field -> row.get(fieldMap.getOrDefault(field, field))));
    }

    private static CalculateCondition.Row row(RowX rowX, RowMeta rowMeta) {
        return field -> {
            // A negative index is taken as a missing column and reads as null.
            int index = rowMeta.getFieldIndex(field, false);
            return index < 0 ? null : rowX.get(index);
        };
    }
}
