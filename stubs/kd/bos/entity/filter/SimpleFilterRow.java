/*
 * Stand-in for the platform's filter row (kd.bos.entity.filter.SimpleFilterRow): a field, a compare
 * type and the values (picked base data ids in baseDataIds). The compare type is an operator ("=",
 * "!=", ">", ">=", "<", "<=", "in", "not in", "like", "is null", "is not null") or one of the codes
 * the project writes: "9" is null, "83" equal.
 */
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleFilterRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Map<String, String> CODES = new HashMap<>();

    static {
        CODES.put("9", "is null");
        CODES.put("83", "=");
    }

    private String fieldName;
    private String compareType;
    private List<FilterValue> value = new ArrayList<>();
    private List<FilterValue> baseDataIds = new ArrayList<>();

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value;
    }

    public List<FilterValue> getBaseDataIds() {
        return baseDataIds;
    }

    public void setBaseDataIds(List<FilterValue> baseDataIds) {
        this.baseDataIds = baseDataIds;
    }

    /** The operator of the compare type; the compare type itself when it is an operator. */
    public String getOperator() {
        String operator = CODES.get(compareType);
        return operator != null ? operator : compareType == null ? "=" : compareType.trim().toLowerCase();
    }

    /** The values to compare with: the picked base data ids where there are any, else the values. */
    public List<Object> getCompareValues() {
        List<Object> values = new ArrayList<>();
        for (FilterValue filterValue : baseDataIds.isEmpty() ? value : baseDataIds) {
            values.add(filterValue.getValue());
        }
        return values;
    }
}
