/*
 * Carries the outcome of one index attribution run: a result code and message, the base, current
 * and total-change figures as strings, the dimension group the run covered, and one entry per
 * value tree. findMaxContributionIndex walks those value-tree entries. It pairs each card child of
 * a tree's root node with the matching data row by UUID, then picks the numeric index whose
 * absolute contribution is largest.
 */
package kd.macc.iba.attribution.index.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.orm.util.CollectionUtils;
import kd.macc.iba.attribution.model.DimensionGroupResult;
import kd.macc.iba.diagnosis.enums.AttributionTypeEnum;
import kd.macc.iba.enums.FasIndexValueCategory;
import kd.macc.iba.enums.ValueTreeNodeType;
import kd.macc.iba.model.index.FasIndex;
import kd.macc.iba.valuetree.model.ValueTreeNode;

/**
 * <pre>
 *  指标归因结果对象
 * </pre>
 */
public class IndexAttributionResult implements Serializable {
    private static final long serialVersionUID = 3643756985852681785L;
    /**
     * Result codes are stored as strings in resultCode, so compare them with equals rather than as
     * numbers.
     */
    public static final String RESULT_CODE_SUCCESS = "0";
    public static final String RESULT_CODE_NO_INDEX_DATA = "1";
    public static final String RESULT_CODE_FAIL = "9";

    /**
     * 归因结果所属归因类型
     */
    private AttributionTypeEnum attributionType;

    /**
     * 归因计算生成结果编码<br/>
     * 0:成功;1:没有源指标(部分指标无指标值)数据;9:计算失败
     */
    private String resultCode;
    /**
     * 归因计算生成结果描述
     */
    private String resultMsg;
    /**
     * 基期指标
     */
    private String baseIndexValue;
    /**
     * 当前期间指标
     */
    private String currentIndexValue;
    /**
     * 指标总变动(变动差异)
     */
    private String totalChange;

    /**
     * 指标归因维度组合对象
     */
    private DimensionGroupResult groupResult;

    /**
     * 价值树归因结果列表
     */
    private List<ValueTreeAttributionResult> valueTreeResults;

    /**
     * 从当前指标归因结果的价值树列表中找出绝对贡献度最高的指标
     *
     * @return 贡献度最高的指标
     */
    public FasIndex findMaxContributionIndex() {
        // Reads the field directly instead of through the getter. A result whose list was never
        // set, or is empty, therefore returns null without a list being created.
        if (CollectionUtils.isEmpty(this.valueTreeResults)) {
            return null;
        } else {
            // The zero start value is only a placeholder. The first contribution found replaces it
            // even when it is negative, because the null check on maxContributionIndex decides
            // that case, not the comparison.
            BigDecimal maxContribution = BigDecimal.ZERO;
            FasIndex maxContributionIndex = null;
            for (ValueTreeAttributionResult valueTreeResult : this.valueTreeResults) {
                ValueTreeNode node = valueTreeResult.getNode();
                if (node != null && !CollectionUtils.isEmpty(node.getChildren())) {
                    for (ValueTreeNode child : node.getChildren()) {
                        // Only CARD children count as candidates. Only the direct children of each
                        // tree's root node are examined, never deeper levels.
                        if (child.getType() == ValueTreeNodeType.CARD) {
                            // The child id must parse as a long. Otherwise Long.valueOf throws
                            // NumberFormatException and the whole search fails.
                            Long fasIndexId = Long.valueOf(child.getId());
                            FasIndex fasIndex = new FasIndex(fasIndexId);
                            if (FasIndexValueCategory.NUMERIC != fasIndex.getValueCategory()) {
                                continue;
                            }
                            String fasIndexUuid = child.getUuid();
                            // Data rows are matched by the child's UUID, not its id, and only the
                            // first matching row is used. A child with no matching row is skipped.
                            Optional<BigDecimal> contributionOptional = valueTreeResult.getDataList()
                                    .stream()
                                    .filter(data -> fasIndexUuid.equals(data.getIndexUuid()))
                                    .map(data -> data.getContributionValue().getAbsoluteContribution())
                                    .findFirst();
                            if (contributionOptional.isPresent()) {
                                if (maxContributionIndex == null) {
                                    maxContribution = contributionOptional.get();
                                    maxContributionIndex = fasIndex;
                                } else if (contributionOptional.get().compareTo(maxContribution) > 0) {
                                    maxContribution = contributionOptional.get();
                                    maxContributionIndex = fasIndex;
                                }
                            }
                        }
                    }
                }
            }
            return maxContributionIndex;
        }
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

    public String getTotalChange() {
        return totalChange;
    }

    public void setTotalChange(String totalChange) {
        this.totalChange = totalChange;
    }

    public DimensionGroupResult getGroupResult() {
        return groupResult;
    }

    public void setGroupResult(DimensionGroupResult groupResult) {
        this.groupResult = groupResult;
    }

    public List<ValueTreeAttributionResult> getValueTreeResults() {
        // Creates the list on first access so callers can add results without a null check.
        if (valueTreeResults == null) {
            valueTreeResults = new ArrayList<>(2);
        }
        return valueTreeResults;
    }

    public void setValueTreeResults(List<ValueTreeAttributionResult> valueTreeResults) {
        this.valueTreeResults = valueTreeResults;
    }
}
