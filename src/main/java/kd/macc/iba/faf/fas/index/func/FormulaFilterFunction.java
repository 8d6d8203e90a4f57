/*
 * Keeps a row only when the condition expression evaluates to Boolean.TRUE. The constructor maps
 * each symbol field of the condition to a column number, dropping a trailing ".id" to find the
 * column. test builds a fresh name-to-value map from the row on each call and passes it, with the
 * expression, to the formula engine.
 */
package kd.macc.iba.faf.fas.index.func;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.macc.iba.faf.bservice.BusinessCRCondition;

/**
 * 按维度过滤条件的表达式过滤行：表达式中的字段取行上同名列（org.id 取 org 列）的值
 */
public class FormulaFilterFunction extends FilterFunction {

    private static final long serialVersionUID = 1L;

    private final String expression;
    /**
     * 表达式字段 -> 列号
     */
    private final Map<String, Integer> fieldIndexes = new LinkedHashMap<>();

    public FormulaFilterFunction(RowMeta rowMeta, BusinessCRCondition crCondition) {
        this.expression = crCondition.getExpression();
        for (String symboField : crCondition.getSymboFields()) {
            String column = symboField.endsWith(".id") ? symboField.substring(0, symboField.length() - 3) : symboField;
            fieldIndexes.put(symboField, rowMeta.getFieldIndex(column));
        }
    }

    @Override
    public boolean test(RowX row) {
        Map<String, Object> values = new HashMap<>(fieldIndexes.size());
        for (Map.Entry<String, Integer> entry : fieldIndexes.entrySet()) {
            values.put(entry.getKey(), row.get(entry.getValue()));
        }
        // Any other result, including null or a non-boolean value, drops the row.
        return Boolean.TRUE.equals(FormulaEngine.runFormula(expression, values));
    }
}
