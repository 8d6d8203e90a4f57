/*
 * Stand-in for another app's service, the member service of the consolidation app (fi/bcm):
 * answers the members of one dimension of a consolidation model from the records of the member
 * entity the request names (fields model, dimension, number, name, storagetype) in the store.
 */
package kd.fi.bcm.mservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BcmMemberServiceImpl {

    /** The request: {"modelId", "dimId", "dimEntityName"}; each member as {id, number, name, storagetype}. */
    public List<Map<String, Object>> loadMembers(String request) {
        JSONObject json = JSON.parseObject(request);
        QFilter filter = new QFilter("model", "=", json.getLong("modelId")).and("dimension", "=", json.getLong("dimId"));
        List<Map<String, Object>> members = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(json.getString("dimEntityName"), "id,number,name,storagetype", filter.toArray())) {
            Map<String, Object> member = new LinkedHashMap<>();
            member.put("id", row.get("id"));
            member.put("number", row.getString("number"));
            member.put("name", row.getString("name"));
            member.put("storagetype", row.getString("storagetype"));
            members.add(member);
        }
        return members;
    }
}
