/*
 * Applies the carry rule for calculated measures to rows of one period. fillCalcMeasures rewrites
 * each calculated field of a current row from its link field, plus the matching previous row's
 * value. complement builds a current-period row from a previous row that has no current match.
 * Both go through calcValue, which adds the previous value only when carry allows it. carry first
 * uses the CalcMeasure comparison and otherwise the pltype-0 account set. The account field,
 * period field, period id and measure lists set on this object apply to every row it processes.
 */
package kd.macc.iba.faf.datasync.exec.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * 一个期间的计算度量计算内容：科目、期间维度，普通度量，各计算度量及其累计范围
 */
public class DataExecCalculate implements Serializable {

    private static final long serialVersionUID = -6520317380262398561L;

    private String accountNumber;

    private String periodNumber;

    /**
     * Empty by default, so complement zeroes nothing until this is set.
     */
    private List<String> ordinaryMeasure = Collections.emptyList();

    private Boolean calc = Boolean.FALSE;

    private Long periodId;

    private final List<CalcMeasure> calcMeasureList = new ArrayList<>();

    /**
     * 科目表中 pltype 为 0 的科目
     */
    private Set<Long> pltype0Set = Collections.emptySet();

    /**
     * 上期值是否累计到本期
     */
    public boolean carry(CalcMeasure calcMeasure, Object account) {
        // Once calc has compared configured attributes, that result decides alone. Otherwise only
        // accounts in pltype0Set carry, and the account must be a Number: a missing account field
        // gives null and so no carry.
        Boolean sameScope = calcMeasure.getSameScope();
        if (sameScope != null) {
            return sameScope;
        }
        return account instanceof Number && pltype0Set.contains(((Number) account).longValue());
    }

    /**
     * 本期计算度量值：本期关联度量值，累计时加上期本度量值
     */
    public BigDecimal calcValue(CalcMeasure calcMeasure, Object account, BigDecimal linkValue, BigDecimal preValue) {
        // A null link value counts as zero. Example: link 5 and previous 7 give 12 when carried
        // and 5 when not; a null previous value also gives 5.
        BigDecimal value = linkValue == null ? BigDecimal.ZERO : linkValue;
        if (preValue != null && carry(calcMeasure, account)) {
            value = value.add(preValue);
        }
        return value;
    }

    /**
     * 按上期行（可为空）填写本期行的计算度量；两行字段布局相同（上期行可少末尾的字段）
     */
    public void fillCalcMeasures(RowMeta rowMeta, RowX current, RowX pre) {
        Object account = account(rowMeta, current);
        for (CalcMeasure calcMeasure : calcMeasureList) {
            // The same row meta indexes the previous row, so the previous row must share the
            // current layout up to these fields.
            int calcIndex = rowMeta.getFieldIndex(calcMeasure.getNumber());
            // With no previous row, each calculated measure becomes just its link value.
            BigDecimal preValue = pre == null ? null : pre.getBigDecimal(calcIndex);
            BigDecimal linkValue = current.getBigDecimal(rowMeta.getFieldIndex(calcMeasure.getLinkNumber()));
            current.set(calcIndex, calcValue(calcMeasure, account, linkValue, preValue));
        }
    }

    /**
     * 由上期行补的本期行（新 id，本期期间）：普通度量为零，计算度量为需累计的上期值；没有需累计的非零值时为 null
     */
    public RowX complement(RowMeta rowMeta, RowX pre, long id) {
        Object[] values = new Object[rowMeta.getFieldCount()];
        // Copies up to the shorter length, so fields the previous row lacks stay null.
        System.arraycopy(pre.values(), 0, values, 0, Math.min(pre.values().length, values.length));
        RowX row = new RowX(values);
        // Ordinary measures have no value of their own in this period, so they are zero.
        for (String measure : ordinaryMeasure) {
            row.set(rowMeta.getFieldIndex(measure), BigDecimal.ZERO);
        }
        Object account = account(rowMeta, pre);
        boolean any = false;
        for (CalcMeasure calcMeasure : calcMeasureList) {
            int calcIndex = rowMeta.getFieldIndex(calcMeasure.getNumber());
            // The link value is zero, so the result is the previous value when carried and zero
            // otherwise. Example: previous 7 gives 7 if carried and 0 if not; a null previous
            // value gives 0.
            BigDecimal value = calcValue(calcMeasure, account, BigDecimal.ZERO, pre.getBigDecimal(calcIndex));
            row.set(calcIndex, value);
            any = any || value.signum() != 0;
        }
        // A row that would carry only zeros is dropped.
        if (!any) {
            return null;
        }
        // The copied id and period are replaced, so the row belongs to this period under its new
        // id.
        row.set(rowMeta.getFieldIndex("id"), id);
        row.set(rowMeta.getFieldIndex(periodNumber), periodId);
        return row;
    }

    private Object account(RowMeta rowMeta, RowX row) {
        // The check below treats a negative index as a missing account field, giving null and so
        // no pltype carry.
        int accountIndex = rowMeta.getFieldIndex(accountNumber, false);
        return accountIndex < 0 ? null : row.get(accountIndex);
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public List<String> getOrdinaryMeasure() {
        return ordinaryMeasure;
    }

    public void setOrdinaryMeasure(List<String> ordinaryMeasure) {
        this.ordinaryMeasure = ordinaryMeasure;
    }

    public Boolean getCalc() {
        return calc;
    }

    public void setCalc(Boolean calc) {
        this.calc = calc;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public List<CalcMeasure> getCalcMeasureList() {
        return calcMeasureList;
    }

    public Set<Long> getPltype0Set() {
        return pltype0Set;
    }

    public void setPltype0Set(Set<Long> pltype0Set) {
        this.pltype0Set = pltype0Set;
    }
}
