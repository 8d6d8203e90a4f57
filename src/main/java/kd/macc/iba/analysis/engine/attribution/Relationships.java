/*
 * Resolves a metric's display name from the "name" entry of its definition. It falls back to the
 * id itself when there are no definitions, no entry or a non-string name, and a null id gives
 * null.
 */
package kd.macc.iba.analysis.engine.attribution;

import java.util.Map;

public class Relationships {

    public static String getMetricName(String metricId, Map<String, Map<String, Object>> lineageDefinitionsToUse) {
        if (metricId == null) return null;
        if (lineageDefinitionsToUse == null) {
            return metricId;
        }
        Map<String, Object> definition = lineageDefinitionsToUse.get(metricId);
        if (definition != null) {
            Object nameObj = definition.get("name");
            if (nameObj instanceof String) return (String) nameObj;
        }
        return metricId;
    }
}
