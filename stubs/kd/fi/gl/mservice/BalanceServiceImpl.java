/*
 * Stand-in for another app's service, the balance service of the general ledger (fi/gl): answers
 * account balances from records of gl_balance in the store. The request (JSON) names the org, the
 * period, the account table, the book type and the fields to give (selectors); each balance comes
 * back as those fields and its period, references as ids, the whole as a JSON array. The stand-in
 * keeps no profit-and-loss carry-forward entries, so substractPL leaves the balances as they are.
 */
package kd.fi.gl.mservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BalanceServiceImpl {

    public String getBalance(String param) {
        JSONObject request = JSON.parseObject(param);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", request.getLong("orgId")));
        filters.add(new QFilter("period", "=", request.getLong("periodId")));
        Long bookTypeId = request.getLong("bookTypeId");
        if (bookTypeId != null && bookTypeId != 0L) {
            filters.add(new QFilter("booktype", "=", bookTypeId));
        }
        Long accountTableId = request.getLong("accountTableId");
        if (accountTableId != null && accountTableId != 0L) {
            filters.add(new QFilter("account.accounttable", "=", accountTableId));
        }
        Set<String> fields = new LinkedHashSet<>(request.getJSONArray("selectors").toJavaList(String.class));
        fields.add("period");
        List<Map<String, Object>> balances = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_balance", String.join(",", fields), filters.toArray(new QFilter[0]))) {
            Map<String, Object> balance = new LinkedHashMap<>();
            for (String field : fields) {
                balance.put(field, row.get(field));
            }
            balances.add(balance);
        }
        return JSON.toJSONString(balances, SerializerFeature.WriteMapNullValue);
    }
}
