/*
 * Stand-in for the platform's conversion-rule condition (kd.bos.entity.botp.CRCondition): a filter
 * condition; buildFullFormula writes it as an expression, "field op value" per row joined by AND
 * (text values quoted, "in" values in brackets).
 */
package kd.bos.entity.botp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;

public class CRCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private FilterCondition filterCondition = new FilterCondition();

    /** The condition written as a formula over the entity's fields, checked row by row. */
    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String buildFullFormula(MainEntityType entityType) {
        List<String> parts = new ArrayList<>();
        for (SimpleFilterRow row : filterCondition.getFilterRow()) {
            String operator = row.getOperator();
            List<Object> values = row.getCompareValues();
            if (operator.endsWith("null")) {
                parts.add(row.getFieldName() + " " + operator);
            } else if (operator.endsWith("in")) {
                List<String> items = new ArrayList<>();
                for (Object value : values) {
                    items.add(literal(value));
                }
                parts.add(row.getFieldName() + " " + operator + " (" + String.join(", ", items) + ")");
            } else {
                parts.add(row.getFieldName() + " " + operator + " " + literal(values.isEmpty() ? null : values.get(0)));
            }
        }
        return String.join(" AND ", parts);
    }

    private static String literal(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
