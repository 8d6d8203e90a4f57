/*
 * Headers of the chart blocks of an index query: shown, with the period, org, industry and change
 * type the block's cards belong to, and a title joining them.
 */
package kd.macc.iba.diagnosis.render.statistic;

import com.alibaba.fastjson.JSONObject;

import java.util.StringJoiner;

import kd.bos.util.StringUtils;
import kd.macc.iba.diagnosis.enums.VariationTypeEnum;

public class StatisticRenderUtil {

    private StatisticRenderUtil() {
    }

    public static JSONObject headerDesigner(String period, String orgnazition, String industry, String changeType) {
        JSONObject header = new JSONObject();
        header.put("show", true);
        header.put("period", period);
        header.put("orgnazition", orgnazition);
        header.put("industry", industry);
        VariationTypeEnum variationType = VariationTypeEnum.getVariationTypeValue(changeType);
        String changeTypeName = variationType == null ? "" : variationType.getName();
        header.put("changeType", changeTypeName);
        StringJoiner title = new StringJoiner(" ");
        for (String part : new String[]{orgnazition, period, changeTypeName}) {
            if (StringUtils.isNotEmpty(part)) {
                title.add(part);
            }
        }
        header.put("title", title.toString());
        return header;
    }
}
