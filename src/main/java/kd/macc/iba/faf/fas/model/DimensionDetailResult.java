/*
 * Adds a dimension's id, number, value and value name to an attribution detail result.
 */
package kd.macc.iba.faf.fas.model;

import kd.macc.iba.faf.algorithm.attribution.DetailResult;

/**
 * 维度归因深度分析结果
 */
public class DimensionDetailResult extends DetailResult {
  
  /**
   * 维度ID
   */
  private Long dimId;
  /**
   * 维度编号
   */
  private String dimNumber;
  /**
   * 维度值
   */
  private Object dimValue;
  /**
   * 维度值名称
   */
  private String dimValueName;
  
  /**
   * Copies index, surprise, diff, diff rate, influence and total diff from the given result. A
   * null argument leaves the inherited fields at their defaults. The dimension fields start null
   * and are filled through setters.
   */
  public DimensionDetailResult(DetailResult detailResult) {
    if (detailResult != null) {
      super.setIndex(detailResult.getIndex());
      super.setSurprise(detailResult.getSurprise());
      super.setDiff(detailResult.getDiff());
      super.setDiffRate(detailResult.getDiffRate());
      super.setInfluence(detailResult.getInfluence());
      super.setTotalDiff(detailResult.getTotalDiff());
    }
  }
  
  public Long getDimId() {
    return dimId;
  }
  
  public void setDimId(Long dimId) {
    this.dimId = dimId;
  }
  
  public String getDimNumber() {
    return dimNumber;
  }
  
  public void setDimNumber(String dimNumber) {
    this.dimNumber = dimNumber;
  }
  
  public Object getDimValue() {
    return dimValue;
  }
  
  public void setDimValue(Object dimValue) {
    this.dimValue = dimValue;
  }
  
  public String getDimValueName() {
    return dimValueName;
  }
  
  public void setDimValueName(String dimValueName) {
    this.dimValueName = dimValueName;
  }
}
