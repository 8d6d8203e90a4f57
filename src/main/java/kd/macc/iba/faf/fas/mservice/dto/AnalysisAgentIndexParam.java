/*
 * Carries the top-level attribution request: the attribution type as both a string and an enum,
 * three top-N limits, and the list of parameter groups. The limit getters fall back to fixed
 * defaults when a field is null. The type string and the enum are separate fields, and nothing
 * here derives one from the other or checks that they agree.
 */
package kd.macc.iba.faf.fas.mservice.dto;

import java.util.List;

import kd.macc.iba.faf.enums.AttributionTypeEnum;

public class AnalysisAgentIndexParam {

    private String attributionType; //归因方法类型
    private AttributionTypeEnum attributionTypeEnum; //归因方法类型枚举
    private Integer dimTopN; //归因的最多归因维度组合数，默认3
    private Integer dimValueTopN; //归因的维度值分析条数TOP n，默认3
    private Integer dimValueAbsTopN; //归因的维度值最多计算绝对值条数，默认100

    private List<AgentIndexParamGroup> paramGroups; //代理指标参数组

    public String getAttributionType() {
        return attributionType;
    }

    public void setAttributionType(String attributionType) {
        this.attributionType = attributionType;
    }

    public AttributionTypeEnum getAttributionTypeEnum() {
        return attributionTypeEnum;
    }

    public void setAttributionTypeEnum(AttributionTypeEnum attributionTypeEnum) {
        this.attributionTypeEnum = attributionTypeEnum;
    }

    public Integer getDimTopN() {
        // The default applies only when the field is null; an explicit 0 or negative value is
        // returned unchanged, so setDimTopN(0) makes this getter return 0, not 3.
        if (dimTopN == null) {
            return 3;
        }
        return dimTopN;
    }

    public void setDimTopN(Integer dimTopN) {
        this.dimTopN = dimTopN;
    }

    public Integer getDimValueTopN() {
        if (dimValueTopN == null) {
            return 3;
        }
        return dimValueTopN;
    }

    public void setDimValueTopN(Integer dimValueTopN) {
        this.dimValueTopN = dimValueTopN;
    }

    public Integer getDimValueAbsTopN() {
        // The same null-only fallback applies here, so setDimValueAbsTopN(null) restores the
        // default while any explicit number, however large, is kept.
        if (dimValueAbsTopN == null) {
            return 100;
        }
        return dimValueAbsTopN;
    }

    public void setDimValueAbsTopN(Integer dimValueAbsTopN) {
        this.dimValueAbsTopN = dimValueAbsTopN;
    }

    public List<AgentIndexParamGroup> getParamGroups() {
        return paramGroups;
    }

    /**
     * The list is stored by reference and may be null; no getter substitutes an empty list.
     */
    public void setParamGroups(List<AgentIndexParamGroup> paramGroups) {
        this.paramGroups = paramGroups;
    }
}
