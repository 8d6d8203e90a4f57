/*
 * Stand-in for the platform's decimal property (DecimalProp).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DecimalProp extends DynamicSimpleProperty {

    public DecimalProp() {
    }

    public DecimalProp(String name) {
        super(name, java.math.BigDecimal.class);
    }
}
