/*
 * Evaluates the index's value formula on each row and appends the result as a new last column,
 * _formula_val, typed BigDecimal. The constructor resolves each formula symbol to a column number,
 * stripping a trailing ".id". It builds the result meta as the input fields plus that column. map
 * reads the symbol values, puts zero in place of nulls, evaluates, and returns a new row one value
 * longer.
 */
package kd.macc.iba.faf.fas.index.func;

import java.math.BigDecimal;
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
import kd.macc.iba.faf.fas.index.model.FAFElementaryIndex;
import kd.macc.iba.faf.formula.FormulaEngine;

/**
 * 按取值公式算出每行的值，加在 _formula_val 列：公式中的字段取行上同名列（org.id 取 org 列）的值，
 * 空值按 0 计，除数为 0 时为空。
 */
public class FormulaToValueMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta resultRowMeta;
    private final String expression;
    private final Map<String, Integer> fieldIndexes = new LinkedHashMap<>();

    public FormulaToValueMapFunction(RowMeta rowMeta, FAFElementaryIndex index) {
        this.expression = index.getCrFormula().getExpression();
        for (String symboField : index.getCrFormula().getSymboFields()) {
            String column = symboField.endsWith(".id") ? symboField.substring(0, symboField.length() - 3) : symboField;
            fieldIndexes.put(symboField, rowMeta.getFieldIndex(column));
        }
        List<Field> fields = new ArrayList<>(Arrays.asList(rowMeta.getFields()));
        fields.add(new Field("_formula_val", DataType.BigDecimalType));
        this.resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
    }

    @Override
    public RowX map(RowX row) {
        Map<String, BigDecimal> values = new HashMap<>(fieldIndexes.size());
        for (Map.Entry<String, Integer> entry : fieldIndexes.entrySet()) {
            BigDecimal value = row.getBigDecimal(entry.getValue());
            // Nulls count as zero: with a null and b equal to 5, the formula a + b gives 5.
            values.put(entry.getKey(), value == null ? BigDecimal.ZERO : value);
        }
        Object[] source = row.values();
        // copyOf leaves the extra slot null, so it stays null when evaluation returns null.
        Object[] target = Arrays.copyOf(source, source.length + 1);
        try {
            Object value = FormulaEngine.evaluateExpression(expression, values);
            target[source.length] = value == null ? null : new BigDecimal(value.toString());
        } catch (ArithmeticException ex) {
            target[source.length] = null;
        }
        return new RowX(target);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
