/*
 * For each value of one dimension, accumulates a pair of running totals: the contrast-period index
 * in slot 0 and the actual-period index in slot 1.
 */
package kd.macc.iba.faf.fas.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 维度归因数据
 */
public class DimensionAttributionData {
  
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
   * key value
   * 维度值 {对比期间指标，实际期间指标}
   */
  private final Map<Object, BigDecimal[]> dimValueMap = new HashMap<>();
  
  public DimensionAttributionData(Long dimId, String dimNumber) {
    this.dimId = dimId;
    this.dimNumber = dimNumber;
  }
  
  /**
   * A null amount counts as zero. The first amount for a value creates a zero pair, so a value
   * seen only in the actual period still has a contrast of 0. Example: actual 5 then 3 for value X
   * gives [0, 8].
   */
  public void addActualValue(Object dimValue, BigDecimal actualValue) {
    if (actualValue == null) {
      actualValue = BigDecimal.ZERO;
    }
    BigDecimal[] oldValue = this.dimValueMap.computeIfAbsent(dimValue, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
    oldValue[1] = actualValue.add(oldValue[1]);
  }
  
  public void addContrastValue(Object dimValue, BigDecimal contrastValue) {
    if (contrastValue == null) {
      contrastValue = BigDecimal.ZERO;
    }
    BigDecimal[] oldValue = this.dimValueMap.computeIfAbsent(dimValue, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
    oldValue[0] = contrastValue.add(oldValue[0]);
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
  
  /**
   * Returns the live map, so callers see the running totals and can change them.
   */
  public Map<Object, BigDecimal[]> getDimValueMap() {
    return dimValueMap;
  }
}
