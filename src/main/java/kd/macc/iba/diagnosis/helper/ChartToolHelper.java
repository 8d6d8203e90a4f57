/*
 * Builds iframe agent messages that show charts. Every message gets the same relative positioning
 * style, a fixed element id and a fresh random iframe id. drawChart also sizes the frame by chart
 * type through heightCalculate. It points the frame at the mobile page of the chart's entity and
 * passes the whole parameter map as URL-encoded JSON.
 */
package kd.macc.iba.diagnosis.helper;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.diagnosis.enums.ChartEnum;
import kd.macc.iba.diagnosis.msg.AgentMsg;
import kd.macc.iba.diagnosis.msg.IframeAgentMsg;
import kd.macc.iba.helper.WebUrlHelper;

/**
 * 图形生产服务帮助类
 */
public class ChartToolHelper {

    private static final Log log = LogFactory.getLog(ChartToolHelper.class);

    /**
     * 生成画框图片
     *
     * @return agent msg
     */
    public static IframeAgentMsg drawBaseChart() {
        // Produces only the frame, with a fixed minimum height and no src, unlike drawChart.
        IframeAgentMsg msg = new IframeAgentMsg();
        Map<String, String> style = new HashMap<>(1);
        style.put("min-height", "220px");
        style.put("position", "relative");
        style.put("top", "12px");
        style.put("border", "0");
        msg.setStyle(style);
        msg.setType("iframe");
        msg.setEleId("boxflex");
        msg.setIframeId(UUID.randomUUID().toString());
        return msg;
    }

    /**
     * 生成图片信息
     *
     * @return agent msg
     */
    public static AgentMsg drawChart(ChartEnum chartEnum, Map<String, Object> map) {
        IframeAgentMsg msg = new IframeAgentMsg();
        Map<String, String> style = new HashMap<>(1);
        String height = heightCalculate(chartEnum, map);
        // heightCalculate returns a bare number, so the pixel unit is appended here; for example,
        // 455 becomes 455px.
        height = height + "px";
        style.put("min-height", height);
        style.put("position", "relative");
        style.put("top", "12px");
        style.put("border", "0");
        msg.setStyle(style);
        msg.setType("iframe");
        msg.setEleId("boxflex");
        msg.setIframeId(UUID.randomUUID().toString());
        JSONObject json = new JSONObject(map);
        String params = json.toJSONString();
        try {
            // Encoding lets the JSON travel as one query value. If encoding throws, the unencoded
            // JSON text is used and the error is logged.
            params = URLEncoder.encode(params, "utf-8");
        } catch (UnsupportedEncodingException e) {
            log.error("图表插件encode参数出错: ", e);
        }
        msg.setSrc(WebUrlHelper.getWebUrl() + "/mobile.html?form=" + chartEnum.getEntityName() + "&params=" + params);
        return msg;
    }

    /**
     * Picks a height from the chart code, whether the map has a historyList key, and whether
     * isOnePointCalculation reads as 0. A missing isOnePointCalculation becomes the text null
     * through String.valueOf and takes the non-zero branch. Example: SIXABILITIES with historyList
     * and value 0 gives 455, and without value 0 gives 491. OVERALLANALYSIS ignores historyList,
     * and any other code gives 440.
     */
    private static String heightCalculate(ChartEnum chartEnum, Map<String, Object> map) {
        String code1 = chartEnum.getCode();
        if (ChartEnum.INDEXANALYSIS.getCode().equals(code1)) {
            if (map.containsKey("historyList")) {
                return "440";
            }
            return "205";
        } else if (ChartEnum.SIXABILITIES.getCode().equals(code1)) {
            if (map.containsKey("historyList")) {
                if ("0".equals(String.valueOf(map.get("isOnePointCalculation")))) {
                    return "455";
                }
                return "491";
            }
            if ("0".equals(String.valueOf(map.get("isOnePointCalculation")))) {
                return "200";
            }
            return "235";
        } else {
            String code = ChartEnum.OVERALLANALYSIS.getCode();
            if (code.equals(code1)) {
                if ("0".equals(String.valueOf(map.get("isOnePointCalculation")))) {
                    return "312";
                }
                return "360";
            } else {
                return "440";
            }
        }
    }

}
