/*
 * Turns dimension value selections into a single ORM query condition for index lineage lookups,
 * fixing each dimension to one value wherever possible. The map overload resolves dimension
 * numbers to ids and hands a list of QueryDimensionFilter to the list overload, which does the
 * real work. For each supported dimension it chooses a condition in this order: the first explicit
 * selection, then the largest candidate for a long-typed period dimension, then an "in" over
 * several candidates, else an equality on the only candidate. It also narrows each dimension's
 * selected values to match the condition. It returns the combined filter, the per-id values and a
 * flag telling whether any dimension was left without a single fixed value.
 */
package kd.macc.iba.compose;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.macc.iba.compose.service.dto.IndexTreeDimFilter;
import kd.macc.iba.compose.service.dto.QueryDimensionFilter;
import kd.macc.iba.faf.qfilter.ValueNameDTO;
import kd.macc.iba.model.anasystem.Dimension;

/**
 * 维度过滤器辅助类
 */
public class DimFilterHelper {

    private static final Log log = LogFactory.getLog(DimFilterHelper.class);

    /**
     * Looks up each key of dimFilters in dimensionMap and wraps the found object's id with the
     * given values; keys with no entry in dimensionMap are dropped without notice. A null or empty
     * input map returns null, not an empty filter, and periodNumber is passed on as the period
     * dimension number.
     */
    public static IndexTreeDimFilter buildDimFilter(Map<String, Object[]> dimFilters, Map<String, DynamicObject> dimensionMap, String periodNumber) {
        if (dimFilters == null || dimFilters.isEmpty()) {
            return null; //当前维度组合过滤器为空
        }

        List<QueryDimensionFilter> filters = new ArrayList<>(dimFilters.size());
        for (Map.Entry<String, Object[]> entry : dimFilters.entrySet()) {
            String number = entry.getKey();
            Object[] values = entry.getValue();
            DynamicObject dimObj = dimensionMap.get(number);
            if (dimObj != null) {
                Long id = dimObj.getLong("id");
                filters.add(new QueryDimensionFilter(id, values));
            }
        }
        return buildDimFilter(filters, periodNumber);
    }


    /**
     * Mutates the given QueryDimensionFilter objects, because their selected values are replaced
     * with the single value used in the condition, and returns them inside the result; an empty or
     * null list returns null.
     */
    public static IndexTreeDimFilter buildDimFilter(List<QueryDimensionFilter> dimFilters, String periodDimensionNumber) {
        if (CollectionUtils.isEmpty(dimFilters)) {
            return null; //当前维度组合过滤器为空
        }

        // The always-true 1 = 1 base lets every dimension be appended with and() in the same way,
        // and it still gives a valid condition when every entry is skipped.
        QFilter qFilter = new QFilter("1", "=", 1);
        Map<Long, Object[]> validDimFilter = Maps.newHashMapWithExpectedSize(dimFilters.size());
        List<String> selectedFields = new ArrayList<>(dimFilters.size());

        // Set to true whenever a dimension ends without one fixed value, either because it has no
        // candidates at all or because it has several non-period candidates.
        boolean needUpdateDimFilter = false;
        for (QueryDimensionFilter dim : dimFilters) {
            if (dim.isNotSupportFilter()){
                continue;
            }

            Dimension dimension = dim.getDimension();
            Long dimId = dimension.getId();
            String number = dimension.getNumber();
            DataType dataType = dimension.getDataType();
            boolean isLongType = DataType.LongType.equals(dataType);
            // periodDimensionNumber must not be null, because equals is called on it for every
            // supported dimension.
            boolean isPeriodDim = periodDimensionNumber.equals(number);

            // The number is recorded before any condition is chosen, so it is listed even when the
            // dimension ends with no condition at all.
            selectedFields.add(number);

            // 有值的情况，直接过滤
            List<ValueNameDTO> selectedValues = dim.getSelectedValues();
            if (CollectionUtils.isNotEmpty(selectedValues)) {
                // Only the first explicit selection is used, and any further selected values are
                // discarded when the list is reset to that one entry.
                ValueNameDTO val = selectedValues.get(0);
                Object value = parseValue(val.getValue(), isLongType);
                qFilter.and(number, "=", value);
                validDimFilter.put(dimId, new Object[]{value});
                dim.setSelectedValues(Collections.singletonList(val));
                continue;
            }

            Map<String, String> valueNameMap = dim.getValueNameMap();
            // Without candidates the id is mapped to null and no condition is added, so the query
            // is not limited on this dimension.
            if (valueNameMap == null || valueNameMap.isEmpty()){
                validDimFilter.put(dimId, null);
                needUpdateDimFilter = true;
                continue;
            }
            // Keys are sorted as strings before parsing, so "10" precedes "9"; this sets the order
            // of the "in" array but not the period maximum, which is compared numerically.
            Object[] values = valueNameMap.keySet().stream().sorted().map(v -> parseValue(v, isLongType)).toArray();
            // 期间维度取最大值
            if (isPeriodDim && isLongType) {
                // The cast holds because isLongType makes parseValue return Long; for keys
                // "202312" and "202401" the result is 202401L, and the selected value takes the
                // name stored under "202401".
                Long maxValue = Arrays.stream(values).map(v -> (Long) v).max(Long::compareTo).orElse(null);
                if (maxValue != null) {
                    qFilter.and(number, "=", maxValue);
                    validDimFilter.put(dimId, new Object[]{maxValue});
                    dim.setSelectedValues(Collections.singletonList(new ValueNameDTO(maxValue.toString(), valueNameMap.get(maxValue.toString()))));
                }
                // This continue sits outside the null check, so a long-typed period dimension
                // never reaches the "in" branch.
                continue;
            }
            // 多个值的情况，只能使用 in
            if (values.length > 1) {
                qFilter.and(number, "in", values);
                validDimFilter.put(dimId, values);
                // 有多个值的情况，不设置选中值
                needUpdateDimFilter = true;
            }else {
                Object value = values[0];
                qFilter.and(number, "=", value);
                validDimFilter.put(dimId, new Object[]{value});
                dim.setSelectedValues(Collections.singletonList(new ValueNameDTO(value.toString(), valueNameMap.get(value.toString()))));
            }
        }

        IndexTreeDimFilter dimFilter = new IndexTreeDimFilter(selectedFields, qFilter, validDimFilter, dimFilters, needUpdateDimFilter);
        log.info("macc-iba 指标血缘过滤器，维度过滤结果：{}", JSON.toJSONString(dimFilter));
        return dimFilter;
    }

    /**
     * Returns a Long for long-typed dimensions and the string unchanged otherwise; unparseable
     * text is logged and becomes 0L, so "abc" results in filtering on 0.
     */
    private static Object parseValue(String str, boolean isLongType) {
        if (isLongType) {
            try {
                return Long.parseLong(str);
            } catch (NumberFormatException e) {
                log.warn("无法将字符串转换为 Long 类型：{}", str, e);
                return 0L;
            }
        }
        return str;
    }
}
