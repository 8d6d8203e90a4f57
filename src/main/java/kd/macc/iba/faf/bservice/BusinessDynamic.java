/*
 * Wraps one loaded DynamicObject and reads or writes its id, number and name through it. Equality
 * and hash code use only the record's primary key, so two wrappers of the same class over
 * separately loaded copies of one record are equal.
 */
package kd.macc.iba.faf.bservice;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务对象：包装一条已加载的记录，按记录的主键相等
 */
public class BusinessDynamic implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final DynamicObject dynamic;

    public BusinessDynamic(DynamicObject dynamic) {
        this.dynamic = dynamic;
    }

    public DynamicObject getDynamic() {
        return dynamic;
    }

    public Object getPkValue() {
        return dynamic.getPkValue();
    }

    public Long getID() {
        return dynamic.getLong("id");
    }

    public String getNumber() {
        return dynamic.getString("number");
    }

    public void setNumber(String number) {
        dynamic.set("number", number);
    }

    public String getName() {
        return dynamic.getString("name");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match: a subclass never equals a plain wrapper of the same record.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Two wrappers whose keys are both null also count as equal.
        return Objects.equals(getPkValue(), ((BusinessDynamic) o).getPkValue());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getPkValue());
    }
}
