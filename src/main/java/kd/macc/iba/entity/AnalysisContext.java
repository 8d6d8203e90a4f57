/*
 * The input of a risk attribution: from the analysis parameters (JSON: indexId, riskId, userInput)
 * and the caller's extra input (chatSessionId, runId, identifyType, userId).
 */
package kd.macc.iba.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A holder for the values of one risk attribution; it has no public constructor, so instances come
 * only from Builder.build().
 */
public class AnalysisContext {

    /**
     * Never null: the builder starts it as an empty object and swaps a null parse for one, so the
     * three getters above give null for a missing key instead of failing.
     */
    private final JSONObject params;
    /**
     * Kept as the caller's own map, not a copy, so changes the caller makes to that map later show
     * in the getters.
     */
    private final Map<String, Object> otherInput;

    private AnalysisContext(JSONObject params, Map<String, Object> otherInput) {
        this.params = params;
        this.otherInput = otherInput;
    }

    public String getIndexId() {
        return params.getString("indexId");
    }

    public String getRiskId() {
        return params.getString("riskId");
    }

    public String getUserInput() {
        return params.getString("userInput");
    }

    public String getChatSessionId() {
        return text(otherInput.get("chatSessionId"));
    }

    public String getRunId() {
        return text(otherInput.get("runId"));
    }

    public String getIdentifyType() {
        return text(otherInput.get("identifyType"));
    }

    public String getUserId() {
        return text(otherInput.get("userId"));
    }

    /**
     * Turns any stored value into its text, so a Long user id 42 comes back as "42"; an absent key
     * stays null.
     */
    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    public static class Builder {
        private JSONObject params = new JSONObject();
        private Map<String, Object> otherInput = new HashMap<>();

        public Builder withParams(String params) {
            // A null string skips the parser, and a null parse result falls back to an empty
            // object.
            JSONObject parsed = params == null ? null : JSON.parseObject(params);
            this.params = parsed == null ? new JSONObject() : parsed;
            return this;
        }

        public Builder withOtherInput(Map<String, Object> otherInput) {
            this.otherInput = otherInput == null ? new HashMap<>() : otherInput;
            return this;
        }

        public AnalysisContext build() {
            return new AnalysisContext(params, otherInput);
        }
    }
}
