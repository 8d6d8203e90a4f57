/*
 * Stand-in for the platform's drop-down (combo) property (ComboProp).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class ComboProp extends DynamicSimpleProperty {

    public ComboProp() {
    }

    public ComboProp(String name) {
        super(name, String.class);
    }
}
