/*
 * Stand-in for the platform's filter builder (kd.bos.entity.filter.FilterBuilder): turns the rows of a
 * filter condition into one query condition, "field operator values" per row (values from the value
 * setter), all rows joined by AND.
 */
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition filterCondition;
    private final DefaultFilterValueSetter valueSetter;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition, DefaultFilterValueSetter valueSetter,
                         boolean checkRight, Object option) {
        this.entityType = entityType;
        this.filterCondition = filterCondition;
        this.valueSetter = valueSetter;
    }

    /** With the default value setter: each row's own values. */
    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition) {
        this(entityType, filterCondition, new DefaultFilterValueSetter(), false, null);
    }

    public void buildFilter(boolean ignoreError) {
        qFilter = null;
        for (SimpleFilterRow row : filterCondition.getFilterRow()) {
            if (entityType.getProperty(row.getFieldName()) == null && !ignoreError) {
                throw new IllegalArgumentException(entityType.getName() + " has no field " + row.getFieldName());
            }
            String operator = row.getOperator();
            List<Object> values = valueSetter.getFieldValue(row);
            QFilter filter;
            if (operator.endsWith("null")) {
                filter = new QFilter(row.getFieldName(), operator, null);
            } else if (operator.endsWith("in")) {
                filter = new QFilter(row.getFieldName(), operator, values);
            } else {
                filter = new QFilter(row.getFieldName(), operator, values.isEmpty() ? null : values.get(0));
            }
            qFilter = qFilter == null ? filter : qFilter.and(filter);
        }
    }

    /** The condition built by buildFilter, null for a condition without rows. */
    public QFilter getQFilter() {
        return qFilter;
    }
}
