/*
 * Stand-in for another app's service, the data service of the consolidation app (fi/bcm): answers
 * the cells of a consolidation model from records of bcm_data in the store (field model, a field per
 * dimension holding the member number, and money). A cell is answered when it has the request's
 * fixed members and, for each filter, one of the filter's members (the stand-in knows no member
 * hierarchy, so every scope means the members themselves).
 */
package kd.fi.bcm.mservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BcmDataServiceImpl {

    /** The request: {"modelNum", "fixDim": {dim: member}, "filters": [{"dim", "val": [members]}]}; each cell as {dim: member, ..., money}. */
    public List<Map<String, Object>> queryData(String request) {
        JSONObject json = JSON.parseObject(request);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("model", "=", json.getString("modelNum")));
        JSONObject fixDim = json.getJSONObject("fixDim");
        if (fixDim != null) {
            for (String dim : fixDim.keySet()) {
                filters.add(new QFilter(dim, "=", fixDim.getString(dim)));
            }
        }
        JSONArray requestFilters = json.getJSONArray("filters");
        for (int i = 0; requestFilters != null && i < requestFilters.size(); i++) {
            JSONObject filter = requestFilters.getJSONObject(i);
            filters.add(new QFilter(filter.getString("dim"), "in", filter.getJSONArray("val")));
        }
        List<Map<String, Object>> cells = new ArrayList<>();
        if (!DataStore.hasType("bcm_data")) {
            return cells;
        }
        for (DynamicObject record : QueryServiceHelper.query("bcm_data", "*", filters.toArray(new QFilter[0]))) {
            Map<String, Object> cell = new LinkedHashMap<>(record.getValues());
            cell.remove("id");
            cell.remove("model");
            cells.add(cell);
        }
        return cells;
    }
}
