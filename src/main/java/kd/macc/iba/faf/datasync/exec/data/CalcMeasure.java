/*
 * Holds one calculated measure's setting: its own field, the link field whose current value feeds
 * it, and the comma-separated period attributes. After calc it also holds whether the current
 * period and the previous one agree on every configured attribute. DataExecCalculate.carry reads
 * that result before it falls back to the account rule.
 */
package kd.macc.iba.faf.datasync.exec.data;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 计算度量：按会计期间累计关联度量的值。
 * 维度属性（dimensionattrnb，期间的属性编号，逗号分隔，如 periodyear）相同的相邻期间之间累计：
 * 本期值 = 本期关联度量值 + 上期本度量值；属性不同（如跨年）时本期值只取本期关联度量值。
 * 未配置维度属性时由科目决定：资产负债类科目（pltype 为 0）一直累计，其他科目不累计。
 */
public class CalcMeasure implements Serializable {

    private static final long serialVersionUID = 1637786209871405937L;

    /**
     * Field of this calculated measure in the row meta.
     */
    private String number;

    /**
     * Field whose current-period value is the base of this measure.
     */
    private String linkNumber;

    private String dimensionattrnb;

    /**
     * calc 的结果：本期与上期的维度属性是否都相同；未配置维度属性时为 null
     */
    private Boolean sameScope;

    public CalcMeasure() {
    }

    /**
     * Copies sameScope too, so a copy keeps the last comparison until calc runs on it again.
     */
    public CalcMeasure(CalcMeasure other) {
        this.number = other.number;
        this.linkNumber = other.linkNumber;
        this.dimensionattrnb = other.dimensionattrnb;
        this.sameScope = other.sameScope;
    }

    /**
     * 比较本期与上期的维度属性值
     */
    public void calc(Map<String, Object> periodCalcMap, Map<String, Object> prePeriodCalcMap) {
        // A blank setting gives null, which leaves the carry decision to the account's pltype.
        if (StringUtils.isBlank(dimensionattrnb)) {
            sameScope = null;
            return;
        }
        // A null or empty previous map starts same as false. The && then skips every lookup, so
        // prePeriodCalcMap.get is never reached on null.
        boolean same = prePeriodCalcMap != null && !prePeriodCalcMap.isEmpty();
        // Each key is trimmed and blank parts are skipped. If the first attribute is equal but the
        // second differs, the result is false. A setting of only commas compares nothing and gives
        // true when previous values exist.
        for (String attr : dimensionattrnb.split(",")) {
            if (StringUtils.isBlank(attr)) {
                continue;
            }
            same = same && Objects.equals(periodCalcMap.get(attr.trim()), prePeriodCalcMap.get(attr.trim()));
        }
        sameScope = same;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLinkNumber() {
        return linkNumber;
    }

    public void setLinkNumber(String linkNumber) {
        this.linkNumber = linkNumber;
    }

    public String getDimensionattrnb() {
        return dimensionattrnb;
    }

    public void setDimensionattrnb(String dimensionattrnb) {
        this.dimensionattrnb = dimensionattrnb;
    }

    public Boolean getSameScope() {
        return sameScope;
    }
}
