/*
 * Reads a data source configuration's saved filter (filter_tag) by id and turns its serialized
 * FilterCondition rows into one QFilter, joining the rows with AND; null stands for no filter.
 */
package kd.macc.iba.faf.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据源配置
 */
public class FAFDataSourceConfigHelper {

    /**
     * 数据源配置的过滤条件（filter_tag，过滤条件 JSON），各行同时成立；没有时为 null
     */
    public static QFilter queryOneDataSourceFilterById(long dataSourceId) {
        DynamicObject config = QueryServiceHelper.queryOne("iba_datasourceconfig", "filter_tag",
                new QFilter("id", "=", dataSourceId).toArray());
        // A missing configuration row for the id and a blank filter_tag both give null, so callers
        // must treat null as "no filter".
        if (config == null || StringUtils.isBlank(config.getString("filter_tag"))) {
            return null;
        }
        FilterCondition condition = SerializationUtils.fromJsonString(config.getString("filter_tag"), FilterCondition.class);
        QFilter qFilter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            String operator = row.getOperator();
            List<Object> values = row.getCompareValues();
            // Operators ending in "in" take the whole value list; any other operator takes the
            // first value, or null when the row has none.
            Object value = operator.endsWith("in") ? values : values.isEmpty() ? null : values.get(0);
            QFilter one = new QFilter(row.getFieldName(), operator, value);
            // The first row starts the filter and each later row is added with AND.
            qFilter = qFilter == null ? one : qFilter.and(one);
        }
        return qFilter;
    }
}
