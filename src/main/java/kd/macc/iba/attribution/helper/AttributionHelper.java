/*
 * Two static entry points for attribution: one wraps a failure message in an ErrorMessageMsg along
 * with three fixed tips, and the other renders a result by building an AttributionResultRender
 * from the given info and calling its render.
 */
package kd.macc.iba.attribution.helper;

import com.alibaba.fastjson.JSONArray;

import kd.macc.iba.attribution.AttributionResultRender;
import kd.macc.iba.diagnosis.dto.BizRenderInfo;
import kd.macc.iba.diagnosis.enums.TipEnum;
import kd.macc.iba.diagnosis.helper.AgentSendUtil;
import kd.macc.iba.diagnosis.msg.ErrorMessageMsg;

public class AttributionHelper {

    public static ErrorMessageMsg attributionExceptionHandler(String msg){
        JSONArray tips = new JSONArray();
        tips.add(TipEnum.OVERPOWER0.getTip());
        tips.add(TipEnum.OVERPOWER1.getTip());
        tips.add(TipEnum.OVERPOWER2.getTip());
        return AgentSendUtil.getErrorMessage(msg, tips);
    }

    public static void render(BizRenderInfo bizRenderInfo) {
        AttributionResultRender render = new AttributionResultRender(bizRenderInfo);
        render.render();
    }
}
