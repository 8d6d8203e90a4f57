/*
 * Serializable holder pairing a condition expression and its target dimension with the mapping
 * from condition fields to row columns.
 */
package kd.macc.iba.faf.datasync;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 维度条件：维度只在条件成立时取值。条件中的字段按 fieldMap 读取行中对应的列
 */
public class DimConditionDTO implements Serializable {

    private static final long serialVersionUID = 2924096707154823014L;

    private final String condition;

    private final String dimensionNumber;

    /**
     * 条件字段到行中的列，如 dept.name 到 dept_condition_name
     */
    private final Map<String, String> fieldMap = new LinkedHashMap<>();

    public DimConditionDTO(String condition, String dimensionNumber) {
        this.condition = condition;
        this.dimensionNumber = dimensionNumber;
    }

    public void addFieldMap(String fieldName, String alias) {
        fieldMap.put(fieldName, alias);
    }

    public String getCondition() {
        return condition;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    /**
     * Returns the live map, so a caller's changes alter this condition.
     */
    public Map<String, String> getFieldMap() {
        return fieldMap;
    }
}
