/*
 * Stand-in for the platform's scalar property (kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * Adds nothing to DynamicProperty except the ISimpleProperty mark.
 */
public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
