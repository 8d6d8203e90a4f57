/*
 * Pairs a dimension id with one value; the value is typed Object, so whatever type is set comes
 * back unchanged from getValue.
 */
package kd.macc.iba.entity;

import java.io.Serializable;

/**
 * 一个维度的取值（风险事件的其他维度，保存为 JSON）
 */
public class DimensionValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dimensionId;
    private Object value;

    /**
     * Leaves both fields null, letting the pair be filled through the setters.
     */
    public DimensionValue() {
    }

    public DimensionValue(Long dimensionId, Object value) {
        this.dimensionId = dimensionId;
        this.value = value;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
