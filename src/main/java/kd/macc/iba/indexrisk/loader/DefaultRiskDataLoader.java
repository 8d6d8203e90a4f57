/*
 * The risk events of the store: an event's notified users are its userentryentity rows (informuser,
 * viewstatus "1" when read); its period is the analysis period it was raised for (analysisperiod,
 * else period).
 */
package kd.macc.iba.indexrisk.loader;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.entity.DimensionColumn;
import kd.macc.iba.helper.DimensionValueHelper;

public class DefaultRiskDataLoader implements RiskDataLoader {

    /**
     * Entity that loadRiskItem, updateRiskReadStatus and getUserInformUser load events from.
     */
    private static final String ENTITY = "iba_riskevent";

    @Override
    public DynamicObject loadRiskItem(String riskId) {
        // A blank id answers null without querying; a non-blank id that is not a number makes
        // Long.parseLong throw NumberFormatException.
        if (StringUtils.isBlank(riskId)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(Long.parseLong(riskId), ENTITY);
    }

    @Override
    public boolean updateRiskReadStatus(Long riskId, Long userId) {
        // A null riskId, an event that is not found, or a user with no notice row all end in false
        // below, and nothing is saved.
        DynamicObject risk = riskId == null ? null : BusinessDataServiceHelper.loadSingle(riskId, ENTITY);
        DynamicObject row = risk == null ? null : userRow(risk, userId);
        if (row == null) {
            return false;
        }
        // Only the matched notice row changes, but the whole event is saved; a user who has
        // already read it is saved again and still gets true.
        row.set("viewstatus", "1");
        SaveServiceHelper.save(new DynamicObject[]{risk});
        return true;
    }

    @Override
    public JSONObject buildOrganizationInfo(DynamicObject risk) {
        JSONObject json = new JSONObject();
        DynamicObject org = risk.getDynamicObject("org");
        // With no org both keys are still put, with null values.
        json.put("orgId", org == null ? null : String.valueOf(org.getPkValue()));
        json.put("orgName", org == null ? null : org.getString("name"));
        return json;
    }

    @Override
    public JSONObject buildAnalysisPeriod(DynamicObject risk) {
        JSONObject json = new JSONObject();
        DynamicObject period = risk.getDynamicObject("analysisperiod");
        // The event's analysisperiod is preferred; period is read only when it is empty, and with
        // neither both keys are null.
        if (period == null) {
            period = risk.getDynamicObject("period");
        }
        json.put("analysisId", period == null ? null : String.valueOf(period.getPkValue()));
        json.put("analysisName", period == null ? null : period.getString("name"));
        return json;
    }

    @Override
    public Map<Long, JSONObject> buildOtherDimTag(DynamicObject risk) {
        Map<Long, JSONObject> tags = new LinkedHashMap<>();
        // Each parsed column becomes one entry keyed by its dimension id; a repeated dimension id
        // replaces the earlier JSON but keeps the first position in the LinkedHashMap.
        for (DimensionColumn column : DimensionValueHelper.processInEdit(risk.getString("otherdimensionvalue_tag"), false)) {
            JSONObject json = new JSONObject();
            json.put("id", String.valueOf(column.getDimensionId()));
            json.put("otherDimId", column.getValueId() == null ? null : column.getValueId().toString());
            json.put("otherDimName", column.getValue());
            tags.put(column.getDimensionId(), json);
        }
        return tags;
    }

    @Override
    public Map<String, Object> getUserInformUser(Long riskId, Long userId) {
        DynamicObject risk = riskId == null ? null : BusinessDataServiceHelper.loadSingle(riskId, ENTITY);
        DynamicObject row = risk == null ? null : userRow(risk, userId);
        if (row == null) {
            return null;
        }
        // informUser is the userId passed in, not a value read back from the row, since userRow
        // has already matched the two.
        Map<String, Object> map = new HashMap<>(4);
        map.put("informUser", userId);
        map.put("viewStatus", row.getString("viewstatus"));
        return map;
    }

    private static DynamicObject userRow(DynamicObject risk, Long userId) {
        for (DynamicObject row : risk.getDynamicObjectCollection("userentryentity")) {
            // userId is unboxed and compared as a number with the row's informuser_id; a null
            // userId matches no row, and when rows repeat a user the first one wins.
            if (userId != null && userId == row.getLong("informuser_id")) {
                return row;
            }
        }
        return null;
    }
}
