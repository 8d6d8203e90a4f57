/*
 * Collects, for one dimension combination, the dimension attribution results and the index
 * attribution results computed for it. Both lists are mutable containers that callers fill through
 * the getters.
 */
package kd.macc.iba.attribution.model;

import java.util.ArrayList;
import java.util.List;

import kd.macc.iba.attribution.dim.model.DimensionAttributionResult;
import kd.macc.iba.attribution.index.model.IndexAttributionResult;

/**
 * <pre>
 *  维度分析计算维度组合对应的计算结果集
 * </pre>
 */
public class AttributionGroupResult {

    private List<DimensionAttributionResult> dimensionAttributionResults;

    private List<IndexAttributionResult> indexAttributionResults;

    public List<DimensionAttributionResult> getDimensionAttributionResults() {
        // Both getters create an empty list on first access, so callers may add to the returned
        // list directly. Passing null to a setter restores this lazy creation on the next get.
        if (dimensionAttributionResults == null) {
            this.dimensionAttributionResults = new ArrayList<>(10);
        }
        return dimensionAttributionResults;
    }

    public void setDimensionAttributionResults(List<DimensionAttributionResult> dimensionAttributionResults) {
        this.dimensionAttributionResults = dimensionAttributionResults;
    }

    public List<IndexAttributionResult> getIndexAttributionResults() {
        if (indexAttributionResults == null) {
            this.indexAttributionResults = new ArrayList<>(10);
        }
        return indexAttributionResults;
    }

    public void setIndexAttributionResults(List<IndexAttributionResult> indexAttributionResults) {
        this.indexAttributionResults = indexAttributionResults;
    }
}
