/*
 * Wraps a dimension filter stored as CRCondition JSON for one entity number. The JSON is parsed
 * once in the constructor. getConditionQFilter turns the simple filter rows into a query filter
 * through FAFIndexBusinessHelper, while getExpression and getSymboFields expose the expression
 * part for filtering row by row. A blank or "null" JSON leaves no condition: getExpression then
 * gives "" and getConditionQFilter gives null.
 */
package kd.macc.iba.faf.bservice;

import java.io.Serializable;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.fas.FAFIndexBusinessHelper;

/**
 * 维度过滤条件（CRCondition 的 JSON）：简单过滤行转为查询条件，表达式按行过滤。
 */
public class BusinessCRCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entityNumber;

    private final CRCondition crCondition;

    /**
     * Filled by getSymboFields on first call and reused afterwards; null means not yet parsed.
     */
    private String[] symboFields;

    public BusinessCRCondition(String entityNumber, String conditionJson) {
        this.entityNumber = entityNumber;
        // The literal text "null" is treated like a blank, so no condition is parsed.
        this.crCondition = StringUtils.isBlank(conditionJson) || "null".equals(conditionJson) ? null
                : SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
    }

    /**
     * 按行过滤的表达式，没有时为空文本
     */
    public String getExpression() {
        if (crCondition == null || crCondition.getExpression() == null) {
            return "";
        }
        return crCondition.getExpression();
    }

    /**
     * 表达式引用的字段
     */
    public String[] getSymboFields() {
        if (symboFields == null) {
            symboFields = BusinessCRFormula.parseSymboFields(getExpression());
        }
        return symboFields;
    }

    /**
     * 简单过滤行对应的查询条件，没有过滤行时为 null
     */
    public QFilter getConditionQFilter() {
        if (crCondition == null) {
            return null;
        }
        FilterCondition filterCondition = crCondition.getFilterCondition();
        // Returns null rather than an empty filter when there are no filter rows, so callers must
        // handle null before combining it with other filters.
        if (filterCondition == null || filterCondition.getFilterRow() == null || filterCondition.getFilterRow().isEmpty()) {
            return null;
        }
        // The filter condition is turned back into JSON because the helper takes the entity number
        // with JSON.
        return FAFIndexBusinessHelper.getIndexModelSimpleQFilter(entityNumber, SerializationUtils.toJsonString(filterCondition));
    }
}
