/*
 * One dimension member chosen for an attribution: its value (member id or text) and display name.
 */
package kd.macc.iba.attribution.model;

import java.io.Serializable;

public class DimValueName implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 维度值 */
    private Object value;

    /** 维度值名称 */
    private String name;

    public DimValueName(Object value, String name) {
        this.value = value;
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public String getValueName() {
        return name;
    }
}
