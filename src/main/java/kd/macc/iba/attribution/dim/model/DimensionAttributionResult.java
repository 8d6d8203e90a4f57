/*
 * Carries the outcome of one dimension attribution run for an indicator: a result code and
 * message, base and current indicator values, the grouped current data, and three influence lists.
 * The codes tell success apart from missing current data, missing base data and an unchanged
 * indicator value. All three list getters store and return an empty list when the field is null,
 * so reads never yield null. The class never sorts anything itself; whoever fills the two value
 * lists must keep their orders.
 */
package kd.macc.iba.attribution.dim.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.macc.iba.attribution.model.DimensionGroupResult;
import kd.macc.iba.diagnosis.enums.AttributionTypeEnum;

/**
 * 维度对指标的影响结果
 */
public class DimensionAttributionResult implements Serializable {
    private static final long serialVersionUID = 4151278845082569974L;
    //归因计算结果编码-0，成功；1，无当期数据；2，无基期数据；3，指标值无变化；
    public static final String RESULT_CODE_SUCCESS = "0";
    public static final String RESULT_CODE_NO_CURRENT_DATA = "1";
    public static final String RESULT_CODE_NO_BASE_DATA = "2";
    public static final String RESULT_CODE_NO_INDEX_CHANGE = "3";
    //当前归因类型
    private AttributionTypeEnum attributionType;
    //归因计算结果编码-0，成功；1，无当期数据；2，无基期数据；3，指标值无变化；
    private String resultCode;
    //结果编码消息
    private String resultMsg;
    //基期指标值
    private String baseIndexValue;
    //当期指标值
    private String currentIndexValue;
    //当期指标对应维度及变量值分组结果值
    private DimensionGroupResult groupResult;

    //本级指标变量值因素对维度的总体影响结果，不是指标所有维度，不为null,排序为降序
    private List<DimValueInfluence> dimValueResults;

    //本级指标变量值因素对维度的总体影响结果，不是指标所有维度，不为null,排序为绝对值降序
    private List<DimValueInfluence> dimValueAbsResults;

    //本级指标变量值因素对维度的总体影响结果，不是指标所有维度，不为null,指标变量对指标的影响结果
    private List<DimInfluence> dimResults;

    //父级指标id
    private Long parentAgentIndexId;

    //提示信息
    private String tips;


    public DimensionAttributionResult() {
        super();
    }

    public AttributionTypeEnum getAttributionType() {
        return attributionType;
    }

    public void setAttributionType(AttributionTypeEnum attributionType) {
        this.attributionType = attributionType;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public String getBaseIndexValue() {
        return baseIndexValue;
    }

    public void setBaseIndexValue(String baseIndexValue) {
        this.baseIndexValue = baseIndexValue;
    }

    public String getCurrentIndexValue() {
        return currentIndexValue;
    }

    public void setCurrentIndexValue(String currentIndexValue) {
        this.currentIndexValue = currentIndexValue;
    }

    public DimensionGroupResult getGroupResult() {
        return groupResult;
    }

    public void setGroupResult(DimensionGroupResult groupResult) {
        this.groupResult = groupResult;
    }

    /**
     * A null given to the setter is undone here by a fresh empty list, and the list returned is
     * the stored field itself, so entries added by callers stay on this result.
     */
    public List<DimValueInfluence> getDimValueResults() {
        if (dimValueResults == null) {
            this.dimValueResults = new ArrayList<>();
        }
        return dimValueResults;
    }

    public void setDimValueResults(List<DimValueInfluence> dimValueResults) {
        this.dimValueResults = dimValueResults;
    }

    /**
     * Nothing here orders entries, and the values are strings: the filler must place them by
     * descending absolute influence, e.g. -5 ahead of 3, unlike getDimValueResults where 3 comes
     * first.
     */
    public List<DimValueInfluence> getDimValueAbsResults() {
        if (dimValueAbsResults == null) {
            dimValueAbsResults = new ArrayList<>();
        }
        return dimValueAbsResults;
    }

    public void setDimValueAbsResults(List<DimValueInfluence> dimValueAbsResults) {
        this.dimValueAbsResults = dimValueAbsResults;
    }

    public List<DimInfluence> getDimResults() {
        if (this.dimResults == null) {
            this.dimResults = new ArrayList<>();
        }
        return dimResults;
    }

    public void setDimResults(List<DimInfluence> dimResults) {
        this.dimResults = dimResults;
    }

    /**
     * Boxed Long, so null is a possible value distinct from every id, and unboxing it without a
     * check throws NullPointerException.
     */
    public Long getParentAgentIndexId() {
        return parentAgentIndexId;
    }

    public void setParentAgentIndexId(Long parentAgentIndexId) {
        this.parentAgentIndexId = parentAgentIndexId;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

}
