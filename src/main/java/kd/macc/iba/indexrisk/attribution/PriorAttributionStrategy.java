/*
 * Value types "03" and "04" (the period-on-period rate and amount) are explained against the
 * previous period: the attribution type is the period-on-period one.
 */
package kd.macc.iba.indexrisk.attribution;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.macc.iba.diagnosis.enums.AttributionTypeEnum;

/**
 * @description: 环比归因策略
 */
public class PriorAttributionStrategy implements AttributionStrategy {

    @Override
    public void determineAttribution(JSONObject riskAttribution, DynamicObject riskDy, DynamicObject riskItem,
                                     String chatSessionId) throws KDBizException {
        riskAttribution.put("attribution_type", AttributionTypeEnum.PRIOR_ATTRIBUTION.getNumber());
    }
}
