/*
 * One dimension's filter in the lineage view: the dimension, the members it offers (value -> name), the
 * selected members, and the front end's param (the dimension number).
 */
package kd.macc.iba.compose.service.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.qfilter.ValueNameDTO;
import kd.macc.iba.model.anasystem.Dimension;

/**
 * The dimension field is not serialized, so after a round trip through JSON only the values, flags
 * and param remain and getDimension returns null.
 */
public class QueryDimensionFilter {

    /** 维度 */
    @JSONField(serialize = false)
    private Dimension dimension;

    /** 可选维度值 */
    private List<ValueNameDTO> filterValues;

    /** 已选维度值 */
    private List<ValueNameDTO> selectedValues;

    /** 是否不支持过滤 */
    private boolean notSupportFilter;

    /** 前端参数 */
    private Map<String, String> param;

    /**
     * Leaves dimension null; IndexTreeDimFilter.setUseDimFilterKey checks getDimension() for null
     * before matching for this reason.
     */
    public QueryDimensionFilter() {
    }

    /**
     * 按维度ID和维度值构建，维度值的名称取自维度来源
     */
    public QueryDimensionFilter(Long dimensionId, Object[] values) {
        // The dimension record is read from the cache by id under the iba_dimension entity, before
        // the values are looked up.
        this.dimension = new Dimension(BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "iba_dimension"));
        this.filterValues = new ArrayList<>(values == null ? 0 : values.length);
        // With null or empty values no lookup runs and filterValues stays an empty, non-null list.
        if (values != null && values.length > 0) {
            // Each returned row is read as [value, name]; the value is turned into text with
            // String.valueOf, so a Long member id 100 becomes "100", and the name is cast to
            // String.
            for (Object[] valueName : dimension.queryPKValueNames(values)) {
                filterValues.add(new ValueNameDTO(String.valueOf(valueName[0]), (String) valueName[1]));
            }
        }
        // The singleton map cannot be changed in place; a put on it throws
        // UnsupportedOperationException, so setParam is the only way to alter the param.
        this.param = Collections.singletonMap("dimNumber", dimension.getNumber());
    }

    public Dimension getDimension() {
        return dimension;
    }

    /**
     * 可选维度值：值 -> 名称
     */
    @JSONField(serialize = false)
    public Map<String, String> getValueNameMap() {
        // A LinkedHashMap keeps filterValues' order; for a repeated value the later name replaces
        // the earlier one but the entry keeps its first position.
        Map<String, String> valueNameMap = new LinkedHashMap<>();
        if (filterValues != null) {
            for (ValueNameDTO valueName : filterValues) {
                valueNameMap.put(valueName.getValue(), valueName.getName());
            }
        }
        return valueNameMap;
    }

    public List<ValueNameDTO> getFilterValues() {
        return filterValues;
    }

    public void setFilterValues(List<ValueNameDTO> filterValues) {
        this.filterValues = filterValues;
    }

    public List<ValueNameDTO> getSelectedValues() {
        return selectedValues;
    }

    public void setSelectedValues(List<ValueNameDTO> selectedValues) {
        this.selectedValues = selectedValues;
    }

    public boolean isNotSupportFilter() {
        return notSupportFilter;
    }

    public void setNotSupportFilter(boolean notSupportFilter) {
        this.notSupportFilter = notSupportFilter;
    }

    public Map<String, String> getParam() {
        return param;
    }

    public void setParam(Map<String, String> param) {
        this.param = param;
    }
}
