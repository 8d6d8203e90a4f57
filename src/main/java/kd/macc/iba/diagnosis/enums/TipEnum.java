/*
 * Tips shown under an error message in the chat.
 */
package kd.macc.iba.diagnosis.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Each tip holds its default Chinese text and a resource id, and getTip looks the text up on every
 * call, so it follows the current user's language. The prefix groups the tips: missing current
 * data, unchanged values, or too large an analysis.
 */
public enum TipEnum {

    LACKCURRENT0("请确认本期数据是否已采集。", "TipEnum_0"),
    LACKCURRENT1("请确认所选期间是否正确。", "TipEnum_1"),
    UNCHANGE0("本期与对比期的指标值没有变化。", "TipEnum_2"),
    UNCHANGE1("请更换对比期间后重试。", "TipEnum_3"),
    OVERPOWER0("请缩小分析的组织或期间范围。", "TipEnum_4"),
    OVERPOWER1("请减少一次分析的指标个数。", "TipEnum_5"),
    OVERPOWER2("请稍后重试。", "TipEnum_6");

    private final String tip;
    private final String resourceId;

    TipEnum(String tip, String resourceId) {
        this.tip = tip;
        this.resourceId = resourceId;
    }

    public String getTip() {
        return ResManager.loadKDString(tip, resourceId, "macc-iba-business");
    }
}
