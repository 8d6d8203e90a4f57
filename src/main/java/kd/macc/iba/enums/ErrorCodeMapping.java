/*
 * Error codes the agent answers with, each with its default text and the tips shown under it.
 */
package kd.macc.iba.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.iba.diagnosis.enums.TipEnum;

public enum ErrorCodeMapping {

    /**
     * Only this code carries tips; the other four give an empty list.
     */
    FAILED_10001("10001", "分析的组合数超过上限，请缩小分析范围。", "ErrorCodeMapping_0",
            Arrays.asList(TipEnum.OVERPOWER0, TipEnum.OVERPOWER1)),
    FAILED_10005("10005", "指标追溯失败。", "ErrorCodeMapping_1", Collections.emptyList()),
    FAILED_10006("10006", "不支持的归因分析方法。", "ErrorCodeMapping_2", Collections.emptyList()),
    FAILED_10007("10007", "指标在所选期间层级上没有可用的事实表指标。", "ErrorCodeMapping_3", Collections.emptyList()),
    FAILED_10008("10008", "指标在所选期间层级上没有可用的预算指标。", "ErrorCodeMapping_4", Collections.emptyList());

    /**
     * The code as the agent returns it, compared as text.
     */
    private final String errCode;
    private final String defaultContent;
    private final String resourceId;
    private final List<TipEnum> tipEnums;

    ErrorCodeMapping(String errCode, String defaultContent, String resourceId, List<TipEnum> tipEnums) {
        this.errCode = errCode;
        this.defaultContent = defaultContent;
        this.resourceId = resourceId;
        this.tipEnums = tipEnums;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getDefaultContent() {
        // Looks up the localized text by resourceId in the macc-iba-business resource project on
        // each call, passing the Chinese text as the default, so the result follows the current
        // language rather than being fixed when the enum loads.
        return ResManager.loadKDString(defaultContent, resourceId, "macc-iba-business");
    }

    public List<TipEnum> getTipEnums() {
        // Returns the field itself. Arrays.asList allows set but not add, and
        // Collections.emptyList allows neither, so callers must copy before changing it.
        return tipEnums;
    }
}
