/*
 * Runs the join-table query a value-fetch model is configured with (its "getdataconfig_tag"), a
 * JSON text naming a main entity and its select fields, and entities joined to it, each with its
 * select fields, the key pairs it joins on and whether it is a left join:
 *
 *   {"entity": "iba_salesbill", "fields": "org, period, amount as sales",
 *    "joins": [{"entity": "iba_costbill", "fields": "org, period, cost", "on": {"org": "org", "period": "period"},
 *               "type": "left"}]}
 *
 * The result holds the main fields and each joined entity's fields but its join keys, under their
 * aliases, which name the model's columns.
 */
package kd.macc.iba.faf.bservice.getv.join;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;

public class JoinTableServiceImpl {

    private final JSONObject config;

    public JoinTableServiceImpl(String configTag) {
        if (StringUtils.isBlank(configTag)) {
            throw new KDBizException("get value model has no join-table query.");
        }
        this.config = JSON.parseObject(configTag);
    }

    public DataSet testQuery() {
        DataSet result = query(config);
        JSONArray joins = config.getJSONArray("joins");
        for (int i = 0; joins != null && i < joins.size(); i++) {
            JSONObject join = joins.getJSONObject(i);
            DataSet right = query(join);
            JoinDataSet joined = "left".equalsIgnoreCase(join.getString("type")) ? result.leftJoin(right) : result.join(right);
            JSONObject on = join.getJSONObject("on");
            for (Map.Entry<String, Object> key : on.entrySet()) {
                joined = joined.on(key.getKey(), String.valueOf(key.getValue()));
            }
            List<String> rightFields = new ArrayList<>();
            for (String field : right.getRowMeta().getFieldNames()) {
                if (!on.containsValue(field)) {
                    rightFields.add(field);
                }
            }
            result = joined.select(result.getRowMeta().getFieldNames(), rightFields.toArray(new String[0])).finish();
        }
        return result;
    }

    private static DataSet query(JSONObject part) {
        return QueryServiceHelper.queryDataSet(JoinTableServiceImpl.class.getName(), part.getString("entity"),
                part.getString("fields"), null, null);
    }
}
