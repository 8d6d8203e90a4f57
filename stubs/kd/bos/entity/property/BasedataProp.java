/*
 * Stand-in for the platform's base-data reference property (BasedataProp): holds the referenced
 * record; its column holds the record's id.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty {

    public BasedataProp() {
    }

    public BasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    public String getBaseEntityId() {
        return getComplexTypeName();
    }

    /** The referenced entity's field shown for a record: its name. */
    public String getDisplayProp() {
        return "name";
    }
}
