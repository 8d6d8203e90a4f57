/*
 * Stand-in for the platform's base-data reference property (BasedataProp): holds the referenced
 * record; its column holds the record's id.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicComplexProperty {

    private DynamicObjectType complexType;
    private String displayProp = "name";
    private DynamicProperty refIdProp;
    private String refIdPropName;

    public BasedataProp() {
    }

    public BasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    public String getBaseEntityId() {
        return getComplexTypeName();
    }

    public void setBaseEntityId(String baseEntityId) {
        setComplexTypeName(baseEntityId);
    }

    /** The referenced entity's type; its name becomes the reference target. */
    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
        setComplexTypeName(complexType == null ? null : complexType.getName());
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    /** The property that holds the referenced record's id beside this one. */
    public DynamicProperty getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(DynamicProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    public String getRefIdPropName() {
        return refIdPropName;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }
}
