/*
 * Wraps a DynamicObject and exposes its primary key and its number field. Subclasses read further
 * properties from the same object.
 */
package kd.macc.iba.faf.datasync.exec.data;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 取数对象：封装取数涉及的基础资料（分析模型、取数方案、维度、度量）
 */
public class DataSync implements Serializable {

    private static final long serialVersionUID = 3953167398215212735L;

    /**
     * DataSyncDimension passes null here for dimensions without base data and overrides both
     * accessors to allow it.
     */
    protected final DynamicObject dynamic;

    public DataSync(DynamicObject dynamic) {
        this.dynamic = dynamic;
    }

    public DynamicObject getDynamic() {
        return dynamic;
    }

    public Object getPkValue() {
        return dynamic.getPkValue();
    }

    public String getNumber() {
        return dynamic.getString("number");
    }
}
