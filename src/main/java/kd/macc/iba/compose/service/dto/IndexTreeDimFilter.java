/*
 * The dimension filter of a lineage query, as DimFilterHelper builds it: the selected dimension fields,
 * the filter on the index model table, the filter per dimension id for trial calculation, the dimension
 * filters themselves, whether the target index must still pin dimensions left open, and the key
 * ("field=value|field=value") of the dimension combination pinned.
 */
package kd.macc.iba.compose.service.dto;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.qfilter.ValueNameDTO;

public class IndexTreeDimFilter {

    private final List<String> selectedFields;

    private final QFilter dimQFilter;

    private final Map<Long, Object[]> dimFilter;

    private final List<QueryDimensionFilter> filters;

    private boolean needUpdateDimFilter;

    private String useDimFilterKey;

    public IndexTreeDimFilter(List<String> selectedFields, QFilter dimQFilter, Map<Long, Object[]> dimFilter,
                              List<QueryDimensionFilter> filters, boolean needUpdateDimFilter) {
        this.selectedFields = selectedFields;
        this.dimQFilter = dimQFilter;
        this.dimFilter = dimFilter;
        this.filters = filters;
        this.needUpdateDimFilter = needUpdateDimFilter;
    }

    public List<String> getSelectedFields() {
        return selectedFields;
    }

    public QFilter getDimQFilter() {
        return dimQFilter;
    }

    public Map<Long, Object[]> getDimFilter() {
        return dimFilter;
    }

    public List<QueryDimensionFilter> getFilters() {
        return filters;
    }

    public boolean isNeedUpdateDimFilter() {
        return needUpdateDimFilter;
    }

    public void setNeedUpdateDimFilter(boolean needUpdateDimFilter) {
        this.needUpdateDimFilter = needUpdateDimFilter;
    }

    public String getUseDimFilterKey() {
        return useDimFilterKey;
    }

    public void setUseDimFilterKey(String useDimFilterKey) {
        this.useDimFilterKey = useDimFilterKey;
    }

    /**
     * 按选中字段的顺序，用各维度过滤已选的值拼出组合键，如 org=100|period=202401
     */
    public void setUseDimFilterKey(List<String> fields, List<QueryDimensionFilter> dimFilters) {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < fields.size(); i++) {
            String field = fields.get(i);
            String value = null;
            for (QueryDimensionFilter filter : dimFilters) {
                List<ValueNameDTO> selected = filter.getSelectedValues();
                if (filter.getDimension() != null && field.equals(filter.getDimension().getNumber())
                        && selected != null && !selected.isEmpty()) {
                    value = selected.get(0).getValue();
                    break;
                }
            }
            key.append(field).append("=").append(value);
            if (i != fields.size() - 1) {
                key.append("|");
            }
        }
        this.useDimFilterKey = key.toString();
    }
}
