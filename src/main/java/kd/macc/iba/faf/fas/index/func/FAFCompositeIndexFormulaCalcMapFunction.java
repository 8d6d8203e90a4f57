/*
 * Computes composite index values on rows where the elementary index values for one base type
 * already sit side by side. The constructor maps input column names to positions, decides which
 * input columns to copy and which composite columns to compute, and fixes the output layout. map
 * copies the values and evaluates each composite's flattened formula against the input row.
 */
package kd.macc.iba.faf.fas.index.func;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.iba.faf.fas.enums.FAFComparisonMetaEnum;
import kd.macc.iba.faf.fas.index.IFormulaProcess;
import kd.macc.iba.faf.fas.index.model.FAFCompositeIndex;
import kd.macc.iba.faf.fas.index.model.FAFIndex;
import kd.macc.iba.faf.formula.FormulaEngine;

/**
 * 复合指标按公式计算：参与计算的基础指标已按分组全连接为一行，每个变量取"取值类型前缀 + 指标编码"列的值
 * （空值按 0 计），除数为 0 时结果为空，结果按指标比例尺取舍。
 * 需要计算过程时保留各基础指标列，并算出每个复合指标（含中间层）的列；否则只有分组字段和本指标列。
 */
public class FAFCompositeIndexFormulaCalcMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta resultRowMeta;
    /**
     * 结果行中取自来源行的列：[结果列号, 来源列号]
     */
    private final List<int[]> copies = new ArrayList<>();
    /**
     * 要计算的复合指标，按结果列号
     */
    private final Map<Integer, FAFIndex> formulas = new LinkedHashMap<>();
    /**
     * Maps input column names to positions; formulas read only from here, never from columns
     * computed in the same row.
     */
    private final Map<String, Integer> sourceIndexes = new HashMap<>();
    private final String prefix;

    public FAFCompositeIndexFormulaCalcMapFunction(RowMeta rowMeta, IFormulaProcess process, String[] grouper, FAFComparisonMetaEnum cmeta) {
        this.prefix = cmeta.getPrefix();
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            sourceIndexes.put(rowMeta.getField(i).getName(), i);
        }
        // The process must be an FAFIndex, and map later casts each computed index, this one
        // included, to FAFCompositeIndex.
        FAFIndex index = (FAFIndex) process;
        List<Field> fields = new ArrayList<>();
        List<FAFIndex> composites = new ArrayList<>();
        // All input columns are copied first, so the later loop only needs to add composite
        // columns that are absent.
        if (index.isIncludeProcess()) {
            for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                copies.add(new int[]{fields.size(), i});
                fields.add(rowMeta.getField(i).copy());
            }
            for (FAFIndex item : index.getRoot().getAllIndexMap().values()) {
                if (item instanceof FAFCompositeIndex && item != index) {
                    composites.add(item);
                }
            }
        } else {
            for (String group : Arrays.asList(grouper)) {
                copies.add(new int[]{fields.size(), rowMeta.getFieldIndex(group)});
                fields.add(rowMeta.getField(group).copy());
            }
        }
        // This index is added last, so its column ends the row.
        composites.add(index);
        for (FAFIndex composite : composites) {
            String fieldName = composite.getFieldName(prefix);
            // A composite already present in the input is not recomputed: without the process it
            // is copied across, and with the process it was already copied above.
            if (!sourceIndexes.containsKey(fieldName)) {
                formulas.put(fields.size(), composite);
                fields.add(new Field(fieldName, DataType.BigDecimalType));
            } else if (!index.isIncludeProcess()) {
                copies.add(new int[]{fields.size(), sourceIndexes.get(fieldName)});
                fields.add(rowMeta.getField(fieldName).copy());
            }
        }
        this.resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
    }

    @Override
    public RowX map(RowX row) {
        RowX result = new RowX(resultRowMeta.getFieldCount());
        for (int[] copy : copies) {
            result.set(copy[0], row.get(copy[1]));
        }
        // Each formula is evaluated from the flattened elementary formula, so the intermediate
        // composites need no particular order.
        for (Map.Entry<Integer, FAFIndex> entry : formulas.entrySet()) {
            result.set(entry.getKey(), calculate(row, (FAFCompositeIndex) entry.getValue()));
        }
        return result;
    }

    private BigDecimal calculate(RowX row, FAFCompositeIndex composite) {
        String formula = composite.getFlatElementaryIndexFormula();
        Map<String, BigDecimal> args = new HashMap<>();
        for (String variable : FormulaEngine.parseVariableNodes(FormulaEngine.parseExpressionOriginalNode(formula))) {
            // Variables are looked up with the base prefix, so under the last-year base a variable
            // X reads column _lastyear_X; a missing column or null counts as 0.
            Integer index = sourceIndexes.get(prefix + variable);
            BigDecimal value = index == null ? null : row.getBigDecimal(index);
            args.put(variable, value == null ? BigDecimal.ZERO : value);
        }
        try {
            Object value = FormulaEngine.evaluateExpression(formula, args);
            // A result that is not a BigDecimal is converted through its text and then rounded
            // half up, e.g. 1.235 at scale 2 becomes 1.24.
            BigDecimal result = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
            return result.setScale(composite.getScale(), RoundingMode.HALF_UP);
        } catch (ArithmeticException ex) {
            return null;
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
