/*
 * Holds the display values of one OPFR index as strings: current, plan, progress, difference,
 * year-over-year change, unit and a risk flag. emptyValue builds a placeholder for an index that
 * has no valid result, filling the numeric fields with "-" and leaving progress, unit and the risk
 * flag blank.
 */
package kd.macc.iba.diagnosis.render;

import kd.macc.iba.enums.OpfrIndexEnum;

public class OpfrIndexValue {

    /**无效指标的结果值*/
    public static final String EMPTY_INDEX_VALUE = "-";

    /**
     * Identifies which OPFR index these values belong to; it is the only field set by the
     * one-argument constructor.
     */
    private OpfrIndexEnum opfrIndexEnum;

    private String currentValue;

    private String planValue;

    private String progress;

    private String diffValue;

    private String yoyChangeValue;

    private String unit;

    /**
     * The risk flag is kept as a string; emptyValue sets it to the empty string, not to a boolean
     * value.
     */
    private String isRiskIndex;


    public OpfrIndexValue() {
    }

    public OpfrIndexValue(OpfrIndexEnum opfrIndexEnum) {
        this.opfrIndexEnum = opfrIndexEnum;
    }

    /**
     * The current, plan, diff and yoy fields get EMPTY_INDEX_VALUE, while progress, unit and
     * isRiskIndex get "". So a renderer shows "-" in the value columns and nothing in the others.
     */
    public static OpfrIndexValue emptyValue(OpfrIndexEnum opfrIndexEnum) {
        OpfrIndexValue value = new OpfrIndexValue(opfrIndexEnum);
        value.setCurrentValue(EMPTY_INDEX_VALUE);
        value.setPlanValue(EMPTY_INDEX_VALUE);
        value.setProgress("");
        value.setDiffValue(EMPTY_INDEX_VALUE);
        value.setYoyChangeValue(EMPTY_INDEX_VALUE);
        value.setUnit("");
        value.setIsRiskIndex("");
        return value;
    }

    public OpfrIndexEnum getOpfrIndexEnum() {
        return opfrIndexEnum;
    }

    public void setOpfrIndexEnum(OpfrIndexEnum opfrIndexEnum) {
        this.opfrIndexEnum = opfrIndexEnum;
    }

    public String getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(String currentValue) {
        this.currentValue = currentValue;
    }

    public String getPlanValue() {
        return planValue;
    }

    public void setPlanValue(String planValue) {
        this.planValue = planValue;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public String getDiffValue() {
        return diffValue;
    }

    public void setDiffValue(String diffValue) {
        this.diffValue = diffValue;
    }

    public String getYoyChangeValue() {
        return yoyChangeValue;
    }

    public void setYoyChangeValue(String yoyChangeValue) {
        this.yoyChangeValue = yoyChangeValue;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getIsRiskIndex() {
        return isRiskIndex;
    }

    public void setIsRiskIndex(String isRiskIndex) {
        this.isRiskIndex = isRiskIndex;
    }
}
