/*
 * Stand-in for the platform's key field property (kd.bos.entity.property.PKFieldProp): a simple
 * property that can hold a record's primary key (whole number or text).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class PKFieldProp extends DynamicSimpleProperty {

    public PKFieldProp() {
    }

    public PKFieldProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
