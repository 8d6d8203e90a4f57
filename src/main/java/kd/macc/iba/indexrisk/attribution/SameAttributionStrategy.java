/*
 * Value types "00", "01" and "02" (the value, its year-on-year rate and amount) are explained
 * against the same period of the previous year: the attribution type is the year-on-year one.
 */
package kd.macc.iba.indexrisk.attribution;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.macc.iba.diagnosis.enums.AttributionTypeEnum;

/**
 * @description: 同比归因策略
 */
public class SameAttributionStrategy implements AttributionStrategy {

    @Override
    public void determineAttribution(JSONObject riskAttribution, DynamicObject riskDy, DynamicObject riskItem,
                                     String chatSessionId) throws KDBizException {
        riskAttribution.put("attribution_type", AttributionTypeEnum.SAME_ATTRIBUTION.getNumber());
    }
}
