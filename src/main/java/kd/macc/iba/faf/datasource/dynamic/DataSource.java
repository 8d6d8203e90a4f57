/*
 * Base wrapper over a data source configuration object: it holds the loaded object and exposes
 * shared fields, while subclasses read their own fields from the same object.
 */
package kd.macc.iba.faf.datasource.dynamic;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.iba.faf.enums.DataSourceTypeEnum;

/**
 * 数据源配置（iba_datasourceconfig）
 */
public abstract class DataSource implements Serializable {

    private static final long serialVersionUID = -6281434964779183271L;

    /**
     * Shared with subclasses, which read their settings from it directly; it is never replaced
     * after construction.
     */
    protected final DynamicObject dynamic;

    protected DataSource(DynamicObject dynamic) {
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

    public DataSourceTypeEnum getType() {
        // The type is decoded again from the stored code on each call.
        return DataSourceTypeEnum.getEnum(dynamic.getString("datasource_type"));
    }

    /**
     * 数据源实体编号；没有实体的数据源为 null
     */
    public String getEntityNumber() {
        return dynamic.getString("entity_number_id");
    }
}
