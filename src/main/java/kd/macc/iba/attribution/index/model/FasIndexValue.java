/*
 * Holds one index's current-period value, its base-period value, and the current value as a
 * percentage of the base value, all as BigDecimals. Nothing is computed here, so whoever fills the
 * object must keep the percentage consistent with the two values.
 */
package kd.macc.iba.attribution.index.model;

import java.math.BigDecimal;

/**
 * 成核指标值对象描述
 */
public class FasIndexValue {
    /**
     * 当前期间值
     */
    private BigDecimal currentValue;

    /**
     * 基期期间值
     */
    private BigDecimal baseValue;

    /**
     * 当期期间值占基期值的百分比
     */
    private BigDecimal currentBasePercent;

    public FasIndexValue() {
    }

    /**
     * Stores the three values exactly as passed in. There is no null check and the percentage is
     * not recomputed from the other two values.
     */
    public FasIndexValue(BigDecimal currentValue, BigDecimal baseValue, BigDecimal currentBasePercent) {
        this.currentValue = currentValue;
        this.baseValue = baseValue;
        this.currentBasePercent = currentBasePercent;
    }

    public BigDecimal getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(BigDecimal currentValue) {
        this.currentValue = currentValue;
    }

    public BigDecimal getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(BigDecimal baseValue) {
        this.baseValue = baseValue;
    }

    public BigDecimal getCurrentBasePercent() {
        return currentBasePercent;
    }

    public void setCurrentBasePercent(BigDecimal currentBasePercent) {
        this.currentBasePercent = currentBasePercent;
    }
}
