/*
 * Stand-in for the platform's entity property interface (kd.bos.dataentity.metadata.IDataEntityProperty).
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {

    String getName();

    /** The column that stores the property. */
    String getAlias();

    Class<?> getPropertyType();

    DynamicObjectType getParent();
}
