/*
 * Builds a property path one level at a time, keeping a matching path of display names alongside
 * it. The public constructor starts the path at a root property. nextPath appends one level and
 * returns a new instance, leaving the original unchanged, so both fields stay fixed once built.
 * For example, starting at org and appending parent with "." gives org.parent.
 */
package kd.macc.iba.faf.datasync.exec.data;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 实体属性路径：从单据字段经基础资料逐级取到的属性，如 org.parent.name，连同各级显示名
 */
public class EntityProppertyPath implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String displayName;

    public EntityProppertyPath(IDataEntityProperty property) {
        this(property.getName(), displayName(property));
    }

    private EntityProppertyPath(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    private static String displayName(IDataEntityProperty property) {
        // A property that is not a DynamicProperty has no display name here, so its code name is
        // used in its place.
        return property instanceof DynamicProperty ? ((DynamicProperty) property).getDisplayName() : property.getName();
    }

    /**
     * 接上下一级属性
     */
    public EntityProppertyPath nextPath(String separator, IDataEntityProperty property) {
        return new EntityProppertyPath(name + separator + property.getName(), displayName + separator + displayName(property));
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }
}
