/*
 * Carries data between callers and has no logic of its own. It holds a set of scene id strings, an
 * index chart unit string and a loaded fasIndex record, and its plain accessors store and return
 * the given references as they are.
 */
package kd.macc.iba.rsa.model;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class RiskAnalysisSceneDTO {
    private Set<String> sceneIdSet;
    private String indexChartUnit;
    private DynamicObject fasIndex;

    public DynamicObject getFasIndex() {
        return fasIndex;
    }

    public void setFasIndex(DynamicObject fasIndex) {
        this.fasIndex = fasIndex;
    }

    public Set<String> getSceneIdSet() {
        return sceneIdSet;
    }

    public void setSceneIdSet(Set<String> sceneIdSet) {
        this.sceneIdSet = sceneIdSet;
    }

    public String getIndexChartUnit() {
        return indexChartUnit;
    }

    public void setIndexChartUnit(String indexChartUnit) {
        this.indexChartUnit = indexChartUnit;
    }
}
