/*
 * Corrects the period dimension of an analysis request before handing it to the inherited
 * FecthIndexNewUtil.invokeAction. invokeAction parses the analysis parameters and adds session
 * context. It then pulls a JSON array of period names out of model text with extractJsonArray,
 * resolves those names to analysis period records, and writes their id and name pairs into the
 * period dimension. Whenever no period resolves or any step fails, the parent is called with the
 * parameters as they stand, so the correction never blocks the request.
 */
package kd.macc.iba.diagnosis.fecthindex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class FecthIndexForTaskScheduleUtil extends FecthIndexNewUtil implements IGPTAction {
    private static final Log log = LogFactory.getLog(FecthIndexForTaskScheduleUtil.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> inputMap) {
        // analysisParams is parsed before the try, so malformed JSON there propagates to the
        // caller instead of falling back. The three context fields are added here so the parent
        // receives them on every later path.
        Map<String, String> params = JSONObject.parseObject(inputMap.get("analysisParams"), new TypeReference<Map<String, String>>() {});
        params.put("identifyType", inputMap.get("identifyType"));
        params.put("runId", inputMap.get("runId"));
        params.put("chatSessionId", inputMap.get("chatSessionId"));
        try {

            // Period names come from the correctPeriod text. Blank or bracketless text throws and
            // is handled by the catch below.
            List<String> correctPeriods = extractJsonArray(inputMap.get("correctPeriod"));
            List<Map<String, String>> valueList = Arrays.stream(BusinessDataServiceHelper.load("iba_analysisperiod", "id,name",
                            new QFilter("name", "in", correctPeriods).toArray())).
                    map(dy -> {
                        Map<String, String> value = new HashMap<>(4);
                        value.put("id", dy.getString("id"));
                        value.put("name", dy.getString("name"));
                        return value;
                    })
                    .collect(Collectors.toList());
            // No name matched a period record, so the parameters pass on unchanged apart from the
            // added context.
            if (valueList.isEmpty()) {
                return super.invokeAction(action, params);
            }
            // isSatisfy decides which parameter holds the dimension list: dimensionParams when
            // true, and paramConfirm otherwise, including when the flag is absent. The same choice
            // decides where the edited JSON is written back.
            String json = Boolean.parseBoolean(params.get("isSatisfy")) ? params.get("dimensionParams") : params.get("paramConfirm");
            JSONArray resultArray = JSONArray.parseArray(json);
            for (int i = 0; i < resultArray.size(); i++) {
                JSONObject result = resultArray.getJSONObject(i);
                String periodKey = result.getString("periodKey");
                JSONArray dimList = result.getJSONArray("list");
                for (int j = 0; j < dimList.size(); j++) {
                    JSONObject dim = dimList.getJSONObject(j);
                    // Only the dimension whose dimension_number equals the entry's periodKey is
                    // replaced, and its value becomes the full list of resolved periods.
                    if (periodKey.equals(dim.getString("dimension_number"))) {
                        dim.put("value", valueList);
                    }
                }
            }
            params.put(Boolean.parseBoolean(params.get("isSatisfy")) ? "dimensionParams" : "paramConfirm", JSON.toJSONString(resultArray));
            log.info("<wf_cwzdfx>--期间校准成功：" + JSON.toJSONString(params));
            return super.invokeAction(action, params);
        } catch (Exception e) {
            log.error("<wf_cwzdfx>--期间校准异常", e);
            // The fallback passes params as built so far, with the context fields added. An edited
            // array is written back only as the last step before the successful delegation, so it
            // is never included here.
            return super.invokeAction(action, params);
        }
    }

    /**
     * Takes the text from the first '[' to the last ']', so surrounding prose is ignored. For
     * example, 'names: ["P1","P2"] ok' yields P1 and P2. Null elements are dropped and the others
     * become their string form, and invalid JSON inside the brackets makes parseArray throw.
     */
    private List<String> extractJsonArray(String modelOutput) {
        if (StringUtils.isBlank(modelOutput)) {
            throw new KDBizException("Empty input");
        }

        // 1. Find the start of the array '['
        int startIndex = modelOutput.indexOf('[');
        // 2. Find the end of the array ']'
        int endIndex = modelOutput.lastIndexOf(']');

        // If brackets are not found or in the wrong order, the format is invalid.
        if (startIndex == -1 || endIndex == -1 || endIndex <= startIndex) {
            throw new KDBizException("Invalid JSON array format");
        }
        // 3. Extract the potential JSON array string, including the brackets
        String jsonArrayStr = modelOutput.substring(startIndex, endIndex + 1).trim();

        // Parse the JSON array string into a List of Strings and filter out null values
        return JSON.parseArray(jsonArrayStr).stream()
                .filter(Objects::nonNull)
                .map(Object::toString)
                .collect(Collectors.toList());
    }
}
