/*
 * Immutable pair of a field name and a variable code, both fixed in the constructor and exposed
 * only through getters.
 */
package kd.macc.iba.faf.fas.index.model;

import java.io.Serializable;

public class FAFVariable implements Serializable {
  private static final long serialVersionUID = 1L;
  private final String fieldName;
  private final Object variableCode;
  
  public FAFVariable(String fieldName, Object variableCode) {
    this.fieldName = fieldName;
    this.variableCode = variableCode;
  }
  
  public String getFieldName() {
    return fieldName;
  }
  
  public Object getVariableCode() {
    return variableCode;
  }
}
