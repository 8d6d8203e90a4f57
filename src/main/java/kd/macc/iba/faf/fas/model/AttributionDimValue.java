/*
 * One dimension together with one of its values and that value's display name.
 */
package kd.macc.iba.faf.fas.model;

/**
 * 归因维度值
 */
public class AttributionDimValue extends AttributionDimension {
  
  /**
   * 维度值
   */
  private Object dimValue;
  /**
   * 维度值名称
   */
  private String dimValueName;
  
  /**
   * Copies every descriptive field from the given dimension so the value stands on its own.
   * dimValue and dimValueName start null and are set afterwards.
   */
  public AttributionDimValue(AttributionDimension dimension) {
    super.setDimId(dimension.getDimId());
    super.setDimNumber(dimension.getDimNumber());
    super.setDimName(dimension.getDimName());
    super.setDataType(dimension.getDataType());
    super.setSrcEntityNum(dimension.getSrcEntityNum());
    super.setNameProperty(dimension.getNameProperty());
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
