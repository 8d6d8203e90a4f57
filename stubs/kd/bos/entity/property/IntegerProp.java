/*
 * Stand-in for the platform's whole-number (int) property (IntegerProp).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class IntegerProp extends DynamicSimpleProperty {

    public IntegerProp() {
    }

    public IntegerProp(String name) {
        super(name, Integer.class);
    }
}
