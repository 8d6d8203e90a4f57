/*
 * Splits a dimension grouping into one organisation entry, one period entry and a list of the
 * remaining dimension entries, all held as DimSingleValueName.
 */
package kd.macc.iba.attribution.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 包含组织、期间维及其他维的分组。
 */
public class OrgPeriodOtherGroup implements Serializable {

    private static final long serialVersionUID = -8501001599078079427L;

    /** 组织维度 */
    private DimSingleValueName org;

    /** 期间维度 */
    private DimSingleValueName period;

    /** 包含的其它维度 */
    private List<DimSingleValueName> others;

    public DimSingleValueName getOrg() {
        return org;
    }

    public void setOrg(DimSingleValueName org) {
        this.org = org;
    }

    public DimSingleValueName getPeriod() {
        return period;
    }

    public void setPeriod(DimSingleValueName period) {
        this.period = period;
    }

    public List<DimSingleValueName> getOthers() {
        // Org and period may stay null, but the others list is created empty on first read and
        // stored, so callers can append to it.
        if (this.others == null) {
            this.others = new ArrayList<>(4);
        }
        return others;
    }

    public void setOthers(List<DimSingleValueName> others) {
        this.others = others;
    }
}
