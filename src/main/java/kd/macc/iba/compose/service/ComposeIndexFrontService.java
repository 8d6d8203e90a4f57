/*
 * The front-end side of the composed index views: it runs ComposeIndexDataService and shapes its result
 * as the chart the lineage drill-down shows under "dimension constitution": the columns, the rows as
 * maps keyed by column, the total count and the query echoed.
 */
package kd.macc.iba.compose.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.macc.iba.compose.service.dto.IndexDetailColumn;
import kd.macc.iba.compose.service.dto.QueryIndexDetailParam;
import kd.macc.iba.compose.service.dto.QueryIndexDetailResult;

/**
 * 构成指数前端服务
 */
public class ComposeIndexFrontService {

    /**
     * One data service instance is created with each front service and reused by every call to
     * queryIndexDetail.
     */
    private final ComposeIndexDataService dataService = new ComposeIndexDataService();

    /**
     * 查询指标明细（维度构成）
     */
    public Map<String, Object> queryIndexDetail(QueryIndexDetailParam param) {
        QueryIndexDetailResult detail = dataService.queryIndexDetail(param);
        // Each column becomes an ordered map of number, name and columnType; the idColumn flag of
        // IndexDetailColumn is not carried into the chart.
        List<Map<String, Object>> columns = new ArrayList<>(detail.getIndexDetailColumns().size());
        for (IndexDetailColumn column : detail.getIndexDetailColumns()) {
            Map<String, Object> columnMap = new LinkedHashMap<>(4);
            columnMap.put("number", column.getNumber());
            columnMap.put("name", column.getName());
            columnMap.put("columnType", column.getColumnType());
            columns.add(columnMap);
        }
        List<Map<String, Object>> rows = new ArrayList<>(detail.getIndexDatas().size());
        for (Object[] data : detail.getIndexDatas()) {
            Map<String, Object> row = new LinkedHashMap<>(data.length);
            // The loop stops at the shorter of the row and the column list, so with 3 columns a
            // 4-value row keeps 3 entries and a 2-value row keeps 2, leaving the third column's
            // key absent.
            for (int i = 0; i < data.length && i < detail.getIndexDetailColumns().size(); i++) {
                // Cells are keyed by column number; if two columns shared a number, the later cell
                // would overwrite the earlier one in the row map.
                row.put(detail.getIndexDetailColumns().get(i).getNumber(), data[i]);
            }
            rows.add(row);
        }
        Map<String, Object> chart = new HashMap<>(8);
        chart.put("type", "IndexDetailTable");
        chart.put("columns", columns);
        chart.put("datas", rows);
        chart.put("totalCount", detail.getTotalCount());
        Map<String, Object> result = new HashMap<>(8);
        // A new random UUID is made on every call, so two identical queries return different ids.
        result.put("id", UUID.randomUUID().toString());
        result.put("type", "IndexDetailTable");
        result.put("chart", chart);
        // The param object itself is put into the result, not a copy.
        result.put("params", param);
        return result;
    }
}
