/*
 * Decides the attribution type ("attribution_type" of the attribution JSON) of a risk event from its
 * risk item; see AttributionStrategyFactory for which strategy a value type takes.
 */
package kd.macc.iba.indexrisk.attribution;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public interface AttributionStrategy {

    void determineAttribution(JSONObject riskAttribution, DynamicObject riskDy, DynamicObject riskItem,
                              String chatSessionId) throws KDBizException;
}
