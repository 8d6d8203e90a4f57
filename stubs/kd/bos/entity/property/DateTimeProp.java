/*
 * Stand-in for the platform's date-time property (DateTimeProp).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DateTimeProp extends DynamicSimpleProperty {

    public DateTimeProp() {
    }

    public DateTimeProp(String name) {
        super(name, java.util.Date.class);
    }
}
