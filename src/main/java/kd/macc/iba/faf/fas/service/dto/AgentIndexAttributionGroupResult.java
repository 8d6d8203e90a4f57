/*
 * Holds, for one attribution group, the group itself, the attribution request sent for it and the
 * result it produced, plus an optional tip about a rise or fall. The group, request and result are
 * final and set only by the constructors. Tips can only be set through the four-argument
 * constructor, because the class has no setter.
 */
package kd.macc.iba.faf.fas.service.dto;

import kd.macc.iba.faf.fas.model.AgentIndexAttributionParam;
import kd.macc.iba.faf.fas.model.AgentIndexAttributionResult;
import kd.macc.iba.faf.fas.mservice.dto.AgentIndexParamGroup;

/**
 * @Description: 归因组运行结果实体类
 */
public class AgentIndexAttributionGroupResult {
    /**
     * 归因组
     */
    private final AgentIndexParamGroup paramGroup;
    /**
     * 归因组对应的归因请求参数实体
     */
    private final AgentIndexAttributionParam attributionParam;
    /**
     * 归因组对应的归因结果实体
     */
    private final AgentIndexAttributionResult attributionResult;
    /**
     * 提升或降低的提示信息
     */
    private String tips;

    /**
     * Leaves tips null, so results built through this constructor always return null from getTips.
     */
    public AgentIndexAttributionGroupResult(AgentIndexParamGroup paramGroup, AgentIndexAttributionParam attributionParam, AgentIndexAttributionResult attributionResult) {
        this.paramGroup = paramGroup;
        this.attributionParam = attributionParam;
        this.attributionResult = attributionResult;
    }

    public AgentIndexAttributionGroupResult(AgentIndexParamGroup paramGroup, AgentIndexAttributionParam attributionParam, AgentIndexAttributionResult attributionResult, String tips) {
        this.paramGroup = paramGroup;
        this.attributionParam = attributionParam;
        this.attributionResult = attributionResult;
        this.tips = tips;
    }

    public AgentIndexParamGroup getParamGroup() {
        return paramGroup;
    }

    public AgentIndexAttributionParam getAttributionParam() {
        return attributionParam;
    }

    public AgentIndexAttributionResult getAttributionResult() {
        return attributionResult;
    }

    public String getTips() {
        return tips;
    }


}
