/*
 * Serializable holder of general-ledger balance query inputs. The plain getters and setters do no
 * validation, so any id may be null when toString serializes the object.
 */
package kd.macc.iba.faf.datasync.param;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 总账余额查询参数：组织、期间、科目表、账簿类型、查询字段，是否扣除损益结转；
 * 以 JSON 文本（toString）传给总账余额服务
 */
public class BalanceQueryParam implements Serializable {

    private static final long serialVersionUID = -2417733606398367124L;

    /**
     * The boxed ids stay null until set.
     */
    private Long orgId;

    private Long periodId;

    private Long accountTableId;

    private Long bookTypeId;

    /**
     * Starts empty, never null, and keeps insertion order. setSelectors replaces the set itself,
     * including with null.
     */
    private Set<String> selectors = new LinkedHashSet<>();

    private boolean substractPL;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Set<String> getSelectors() {
        return selectors;
    }

    public void setSelectors(Set<String> selectors) {
        this.selectors = selectors;
    }

    public boolean isSubstractPL() {
        return substractPL;
    }

    public void setSubstractPL(boolean substractPL) {
        this.substractPL = substractPL;
    }

    @Override
    public String toString() {
        return SerializationUtils.toJsonString(this);
    }
}
