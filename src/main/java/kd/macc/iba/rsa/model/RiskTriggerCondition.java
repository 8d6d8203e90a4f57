/*
 * Carries one risk's trigger settings: conversion range, influence, original range, and an
 * optional scan condition with its JSON form, which RiskLogModel.setCondition copies into a log
 * record.
 */
package kd.macc.iba.rsa.model;

/**
 * @see kd.macc.iba.rsa.model.RiskTriggerCondition
 * 风险触发条件模型
 */
public class RiskTriggerCondition {

    /**
     * 自动转换范围:风险事件，风险事项
     */
    private String conversionRange;

    /**
     * 风险id
     */
    private Long riskId;

    /**
     * 影响范围
     */
    private String influence;

    /**
     * 原始范围
     */
    private String originalRange;
    /**
     * 扫描条件
     */
    private String condition;
    /**
     * JSON form of the scan condition. With no setter it is fixed by the six-argument constructor
     * and stays null under the four-argument one, as condition does.
     */
    private String conditionJson;


    public RiskTriggerCondition(String conversionRange, Long riskId, String influence, String originalRange) {
        this.conversionRange = conversionRange;
        this.riskId = riskId;
        this.influence = influence;
        this.originalRange = originalRange;
    }

    /**
     * Argument order matters: conditionJson comes before condition, the reverse of the field
     * order, so swapping the arguments stores each value in the other's field.
     */
    public RiskTriggerCondition(String conversionRange, Long riskId, String influence, String originalRange, String conditionJson, String condition) {
        this.conversionRange = conversionRange;
        this.riskId = riskId;
        this.influence = influence;
        this.originalRange = originalRange;
        this.conditionJson = conditionJson;
        this.condition = condition;
    }

    public String getConditionJson() {
        return conditionJson;
    }

    public String getCondition() {
        return condition;
    }

    public String getConversionRange() {
        return conversionRange;
    }

    public void setConversionRange(String conversionRange) {
        this.conversionRange = conversionRange;
    }

    public Long getRiskId() {
        return riskId;
    }

    public void setRiskId(Long riskId) {
        this.riskId = riskId;
    }

    public String getInfluence() {
        return influence;
    }

    public void setInfluence(String influence) {
        this.influence = influence;
    }

    public String getOriginalRange() {
        return originalRange;
    }

    public void setOriginalRange(String originalRange) {
        this.originalRange = originalRange;
    }
}
