/*
 * Keeps attribution result entries in one static in-memory list shared by the whole process, each
 * entry being a flat ordered map keyed by snake_case field names. Writers append, readers take
 * copies or filter by run id, and clearing empties the list for every run at once. Every access
 * locks on the list itself, so appends, copies, filters and clears don't interleave.
 */
package kd.macc.iba.analysis.engine.attribution;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ResultStorage {

    private static final List<Map<String, Object>> STORED_RESULTS_LIST = new ArrayList<>();

    /**
     * Parent and child names are resolved at store time from the supplied definitions.
     * childBaseVal and childCurrVal may be null and are stored as given.
     */
    public static void storeAttributionResultEntry(
            String analysisRunId, String parentMetricId, String childMetricId,
            double basePeriodValueParent, double currentPeriodValueParent,
            double parentChange, double contributionAbsolute, double contributionPercentage,
            String attributionMethodUsed, int attributionLevel, List<String> dimensionSliceTuple,
            Map<String, Map<String, Object>> lineageDefinitionsToUse, boolean isLeafContribution,
            Double childBaseVal, Double childCurrVal) {

        String parentName = Relationships.getMetricName(parentMetricId, lineageDefinitionsToUse);
        String childName = Relationships.getMetricName(childMetricId, lineageDefinitionsToUse);

        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("run_id", analysisRunId);
        entry.put("level", attributionLevel);
        entry.put("parent_id", parentMetricId);
        entry.put("parent_name", parentName);
        entry.put("parent_base_val", basePeriodValueParent);
        entry.put("parent_curr_val", currentPeriodValueParent);
        entry.put("parent_change", parentChange);
        entry.put("child_id", childMetricId);
        entry.put("child_name", childName);
        entry.put("child_base_val", childBaseVal);
        entry.put("child_curr_val", childCurrVal);
        entry.put("contrib_abs", contributionAbsolute);
        entry.put("contrib_pct", contributionPercentage);
        entry.put("method", attributionMethodUsed);
        entry.put("dims", dimensionSliceTuple);
        entry.put("is_leaf", isLeafContribution);

        synchronized (STORED_RESULTS_LIST) {
            STORED_RESULTS_LIST.add(entry);
        }
    }

    public static List<Map<String, Object>> getAllStoredResults() {
        synchronized (STORED_RESULTS_LIST) {
            // Returns a new list, so callers can't change the store, but the entry maps inside are
            // the same objects.
            return new ArrayList<>(STORED_RESULTS_LIST);
        }
    }

    public static List<Map<String, Object>> getResultsForRun(String analysisRunId) {
        List<Map<String, Object>> filteredResults = new ArrayList<>();
        // A null run id matches nothing and returns an empty list.
        if (analysisRunId == null) return filteredResults;
        synchronized (STORED_RESULTS_LIST) {
            for (Map<String, Object> result : STORED_RESULTS_LIST) {
                Object runIdObj = result.get("run_id");
                // Entries whose run_id is not a String are skipped.
                if (runIdObj instanceof String && analysisRunId.equals(runIdObj)) {
                    filteredResults.add(result);
                }
            }
        }
        return filteredResults;
    }

    public static void clearStoredResults() {
        synchronized (STORED_RESULTS_LIST) {
            STORED_RESULTS_LIST.clear();
        }
    }
}
