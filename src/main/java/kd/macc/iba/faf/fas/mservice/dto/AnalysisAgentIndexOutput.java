/*
 * Output of an index attribution run: an error code that starts as "0", an error message that
 * starts empty, and a list of result maps filled by addResult.
 */
package kd.macc.iba.faf.fas.mservice.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 指标清单归因的输出：错误编码（"0" 为成功）、错误信息及每次归因的结果
 */
public class AnalysisAgentIndexOutput implements Serializable {

    private static final long serialVersionUID = 1L;

    private String errCode = "0";
    private String errMsg = "";
    /**
     * getResults returns this list itself, so callers see and can change the same list.
     */
    private final List<Map<String, Object>> results = new ArrayList<>();

    public void addResult(Map<String, Object> result) {
        results.add(result);
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public List<Map<String, Object>> getResults() {
        return results;
    }
}
