/*
 * An influence result tagged with the number of the dimension it belongs to; all other data comes
 * from Influence.
 */
package kd.macc.iba.faf.fas.model;

import kd.macc.iba.faf.algorithm.attribution.Influence;

/**
 * 维度影响因素
 */
public class DimensionInfluence extends Influence {
  
  /**
   * 维度编号
   */
  private String dimNumber;
  
  public String getDimNumber() {
    return dimNumber;
  }
  
  public void setDimNumber(String dimNumber) {
    this.dimNumber = dimNumber;
  }
}
