/*
 * Holds the inputs for an index attribution analysis: the index, an optional budget index, the
 * attribution type, the dimensions to analyse and per-dimension filter values. Callers fill it
 * through setters and the put methods, then call valid before use.
 */
package kd.macc.iba.faf.fas.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.macc.iba.faf.enums.AttributionTypeEnum;
import kd.macc.iba.faf.fas.index.model.FAFIndex;

/**
 * @description: 指标智能体归因分析参数
 */
public class AgentIndexAttributionParam {
  
  private FAFIndex fasIndex;
  private FAFIndex budgetFasIndex;
  private AttributionTypeEnum attributionType;
  private Map<String, AttributionDimension> analysisDims;
  /**
   * LinkedHashMap keeps filter values in insertion order, and a put for an existing dimension
   * number replaces its value. Replacing the map with null through the setter makes both put
   * methods throw.
   */
  private Map<String, AttributionDimValue> dimFilterValues = new LinkedHashMap<>();
  
  /**
   * Throws the same localized error when the index, the type or the analysis dimensions are
   * missing or empty. The BUDGET type also requires a budget index, which other types ignore.
   * Filter values are not checked and may be empty.
   */
  public void valid() {
    if (fasIndex == null || attributionType == null || analysisDims == null || analysisDims.isEmpty()) {
      throw new KDBizException(ResManager.loadKDString("归因分析参数错误，请检查。", "AgentIndexAttributionParam_0", "macc-faf-business", new Object[0]));
    }
    if (attributionType == AttributionTypeEnum.BUDGET && budgetFasIndex == null) {
      throw new KDBizException(ResManager.loadKDString("归因分析参数错误，请检查。", "AgentIndexAttributionParam_0", "macc-faf-business", new Object[0]));
    }
  }
  
  public void putDimFilterValue(String dimNumber, AttributionDimValue dimValue) {
    this.dimFilterValues.put(dimNumber, dimValue);
  }
  
  public void putAllDimFilterValue(Map<String, AttributionDimValue> dimValues) {
    this.dimFilterValues.putAll(dimValues);
  }
  
  public FAFIndex getFasIndex() {
    return fasIndex;
  }
  
  public void setFasIndex(FAFIndex fasIndex) {
    this.fasIndex = fasIndex;
  }
  
  public FAFIndex getBudgetFasIndex() {
    return budgetFasIndex;
  }
  
  public void setBudgetFasIndex(FAFIndex budgetFasIndex) {
    this.budgetFasIndex = budgetFasIndex;
  }
  
  public AttributionTypeEnum getAttributionType() {
    return attributionType;
  }
  
  public void setAttributionType(AttributionTypeEnum attributionType) {
    this.attributionType = attributionType;
  }
  
  public Map<String, AttributionDimension> getAnalysisDims() {
    return analysisDims;
  }
  
  public void setAnalysisDims(Map<String, AttributionDimension> analysisDims) {
    this.analysisDims = analysisDims;
  }
  
  public Map<String, AttributionDimValue> getDimFilterValues() {
    return dimFilterValues;
  }
  
  public void setDimFilterValues(Map<String, AttributionDimValue> dimFilterValues) {
    this.dimFilterValues = dimFilterValues;
  }
}
