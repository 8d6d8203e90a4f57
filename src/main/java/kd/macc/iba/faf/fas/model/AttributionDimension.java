/*
 * Flat description of an analysis dimension: id, number, name, data type, source entity number and
 * name property. It is built either empty, for use with setters, or from a Dimension model.
 */
package kd.macc.iba.faf.fas.model;

import kd.bos.algo.DataType;
import kd.macc.iba.model.anasystem.Dimension;

/**
 * 归因维度
 */
public class AttributionDimension {
  
  private Long dimId;
  private String dimNumber;
  private String dimName;
  private DataType dataType;
  private String srcEntityNum;
  private String nameProperty;
  
  public AttributionDimension() {
  }
  
  /**
   * dimId is read from the id field of the model's dimension dynamic object, which must be
   * non-null. The other fields come straight from the model's getters.
   */
  public AttributionDimension(Dimension dimension) {
    this.dimId = dimension.getDimensionDy().getLong("id");
    this.dimNumber = dimension.getNumber();
    this.dimName = dimension.getName();
    this.dataType = dimension.getDataType();
    this.srcEntityNum = dimension.getSrcEntityNum();
    this.nameProperty = dimension.getNameProperty();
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
  
  public String getDimName() {
    return dimName;
  }
  
  public void setDimName(String dimName) {
    this.dimName = dimName;
  }
  
  public DataType getDataType() {
    return dataType;
  }
  
  public void setDataType(DataType dataType) {
    this.dataType = dataType;
  }
  
  public String getSrcEntityNum() {
    return srcEntityNum;
  }
  
  public void setSrcEntityNum(String srcEntityNum) {
    this.srcEntityNum = srcEntityNum;
  }
  
  public String getNameProperty() {
    return nameProperty;
  }
  
  public void setNameProperty(String nameProperty) {
    this.nameProperty = nameProperty;
  }
}
