/*
 * Carries the outcome of one index generation run from an AI session: the generated dataset info
 * as a string, the list of IndexInfo dimension values, an execution status string and a flag for
 * whether a composition analysis was built. It is a plain mutable holder with no checks.
 */
package kd.macc.iba.index.result;

import java.util.List;

import kd.macc.iba.index.front.IndexInfo;

public class InitResult {
    // AI会话，生成的用户指标数据集的数据信息
    private String indexDataInfo;
    //AI会话，生成后所属维度值。
    private List<IndexInfo> indexInfoList;
    // 本次指标执行状态
    private String status;

    //生成后有没有构成分析。
    private boolean hasCompositionAnalysis;

    /**
     * The indexData argument is stored as indexDataInfo. Nothing is copied or validated, so the
     * caller's list is shared and null values are kept as given.
     */
    public InitResult(String indexData, List<IndexInfo> indexInfoList, String status,boolean hasCompositionAnalysis) {
        this.indexDataInfo = indexData;
        this.indexInfoList = indexInfoList;
        this.status = status;
        this.hasCompositionAnalysis = hasCompositionAnalysis;
    }

    public String getIndexDataInfo() {
        return indexDataInfo;
    }

    public void setIndexDataInfo(String indexDataInfo) {
        this.indexDataInfo = indexDataInfo;
    }

    public List<IndexInfo> getIndexInfoList() {
        return indexInfoList;
    }

    public void setIndexInfoList(List<IndexInfo> indexInfoList) {
        this.indexInfoList = indexInfoList;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isHasCompositionAnalysis() {
        return hasCompositionAnalysis;
    }

    public void setHasCompositionAnalysis(boolean hasCompositionAnalysis) {
        this.hasCompositionAnalysis = hasCompositionAnalysis;
    }
}
