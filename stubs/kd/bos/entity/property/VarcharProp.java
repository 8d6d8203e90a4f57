/*
 * Stand-in for the platform's text property (VarcharProp).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class VarcharProp extends PKFieldProp {

    public VarcharProp() {
    }

    public VarcharProp(String name) {
        super(name, String.class);
    }
}
