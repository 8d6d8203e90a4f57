/*
 * Stand-in for the platform's yes/no property (BooleanProp).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class BooleanProp extends DynamicSimpleProperty {

    public BooleanProp() {
    }

    public BooleanProp(String name) {
        super(name, Boolean.class);
    }
}
