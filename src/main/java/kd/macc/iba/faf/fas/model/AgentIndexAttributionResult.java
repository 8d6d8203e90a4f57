/*
 * Carries the outcome of an attribution analysis: a result code and message, base and current
 * index values, and the per-dimension influence and detail lists. One constructor records a code
 * and message directly. The other derives the code from whether any detail results exist.
 */
package kd.macc.iba.faf.fas.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.iba.faf.enums.AttributionResultCode;

/**
 * @description: 指标智能体归因分析结果
 */
public class AgentIndexAttributionResult {
  
  /**
   * 结果编码
   */
  private AttributionResultCode resultCode;
  /**
   * 结果描述
   */
  private String resultMsg;
  /**
   * 基准值
   */
  private BigDecimal baseIndexValue;
  /**
   * 当前值
   */
  private BigDecimal currentIndexValue;
  /**
   * 维度影响因素
   */
  private List<DimensionInfluence> dimensionInfluences = new ArrayList<>(0);
  /**
   * 维度明细数据分析结果
   */
  private List<DimensionDetailResult> dimensionDetailResults = new ArrayList<>(0);
  
  /**
   * Used for outcomes decided without detail analysis; the influence and detail lists stay empty
   * rather than null.
   */
  public AgentIndexAttributionResult(AttributionResultCode resultCode, String resultMsg) {
    this.resultCode = resultCode;
    this.resultMsg = resultMsg;
  }
  
  /**
   * An empty detail list yields NO_CHANGE with a localized message saying no index change was
   * detected, so attribution cannot run. Any detail yields SUCCESS and leaves resultMsg null. The
   * influences list does not affect the code and is stored as passed.
   */
  public AgentIndexAttributionResult(List<DimensionInfluence> dimensionInfluences, List<DimensionDetailResult> dimensionDetailResults) {
    this.dimensionInfluences = dimensionInfluences;
    this.dimensionDetailResults = dimensionDetailResults;
    if (CollectionUtils.isEmpty(dimensionDetailResults)) {
      this.resultCode = AttributionResultCode.NO_CHANGE;
      this.resultMsg = ResManager.loadKDString("由于未检测到指标变化，而归因分析需要基于指标变动才能进行，所以目前无法为您开展维度归因分析。", "AgentIndexAttributionResult_0", "macc-faf-business", new Object[0]);
    } else {
      this.resultCode = AttributionResultCode.SUCCESS;
    }
  }
  
  public AttributionResultCode getResultCode() {
    return resultCode;
  }
  
  public void setResultCode(AttributionResultCode resultCode) {
    this.resultCode = resultCode;
  }
  
  public String getResultMsg() {
    return resultMsg;
  }
  
  public void setResultMsg(String resultMsg) {
    this.resultMsg = resultMsg;
  }
  
  public BigDecimal getBaseIndexValue() {
    return baseIndexValue;
  }
  
  public void setBaseIndexValue(BigDecimal baseIndexValue) {
    this.baseIndexValue = baseIndexValue;
  }
  
  public BigDecimal getCurrentIndexValue() {
    return currentIndexValue;
  }
  
  public void setCurrentIndexValue(BigDecimal currentIndexValue) {
    this.currentIndexValue = currentIndexValue;
  }
  
  public List<DimensionInfluence> getDimensionInfluences() {
    return dimensionInfluences;
  }
  
  public void setDimensionInfluences(List<DimensionInfluence> dimensionInfluences) {
    this.dimensionInfluences = dimensionInfluences;
  }
  
  public List<DimensionDetailResult> getDimensionDetailResults() {
    return dimensionDetailResults;
  }
  
  public void setDimensionDetailResults(List<DimensionDetailResult> dimensionDetailResults) {
    this.dimensionDetailResults = dimensionDetailResults;
  }
}
