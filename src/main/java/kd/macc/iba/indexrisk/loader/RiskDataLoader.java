/*
 * Reads and marks the risk events (iba_riskevent) that the risk page and the risk attribution show:
 * the event, its org, analysis period and other-dimension values, and the read state of a notified
 * user.
 */
package kd.macc.iba.indexrisk.loader;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface RiskDataLoader {

    /** The risk event, or null. */
    DynamicObject loadRiskItem(String riskId);

    /** Marks the event read by the user; false when the user is not notified of it. */
    boolean updateRiskReadStatus(Long riskId, Long userId);

    /** orgId and orgName of the event. */
    JSONObject buildOrganizationInfo(DynamicObject risk);

    /** analysisId and analysisName of the event's period. */
    JSONObject buildAnalysisPeriod(DynamicObject risk);

    /** The other-dimension values by dimension id: id, otherDimId, otherDimName. */
    Map<Long, JSONObject> buildOtherDimTag(DynamicObject risk);

    /** The user's notice row of the event (informUser, viewStatus), or null. */
    Map<String, Object> getUserInformUser(Long riskId, Long userId);
}
