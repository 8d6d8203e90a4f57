/*
 * Stand-in for the platform's reference property (kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty):
 * its column holds the referenced record's id; the value is the referenced DynamicObject.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicComplexProperty extends DynamicProperty {
    private String complexTypeName;

    public DynamicComplexProperty() {
    }

    public DynamicComplexProperty(String name, String complexTypeName) {
        super(name, DynamicObject.class);
        this.complexTypeName = complexTypeName;
    }

    /** The referenced entity's name. */
    public String getComplexTypeName() { return complexTypeName; }
    public void setComplexTypeName(String complexTypeName) { this.complexTypeName = complexTypeName; }
}
