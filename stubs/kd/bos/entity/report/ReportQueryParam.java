/*
 * Stand-in for the platform's report query parameter (kd.bos.entity.report.ReportQueryParam): the
 * custom parameters a report plug-in passes to its query.
 */
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> customParam = new HashMap<>();

    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}
