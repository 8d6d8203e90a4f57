/*
 * One other-dimension value of a risk event, as shown: the dimension (id, number, name) and the
 * value's id and display text.
 */
package kd.macc.iba.entity;

import java.io.Serializable;

/**
 * Serializable holder with no checks: each setter stores its argument as given and each getter
 * returns it unchanged.
 */
public class DimensionColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long, so it stays null until set.
     */
    private Long dimensionId;
    private String number;
    private String name;
    /**
     * Typed Object, so the value's id keeps whatever type was set; the field below holds the text
     * shown for it.
     */
    private Object valueId;
    private String value;

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValueId() {
        return valueId;
    }

    public void setValueId(Object valueId) {
        this.valueId = valueId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
