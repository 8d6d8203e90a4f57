/*
 * Stand-in for the platform's whole-number (long) property (LongProp).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class LongProp extends PKFieldProp {

    public LongProp() {
    }

    public LongProp(String name) {
        super(name, Long.class);
    }
}
