/*
 * Stand-in for the platform's date-and-time field metadata (kd.bos.metadata.entity.commonfield.DateTimeField).
 */
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DateTimeProp;

public class DateTimeField extends Field<DateTimeProp> {

    @Override
    protected DateTimeProp newProperty(String name) {
        return new DateTimeProp(name);
    }
}
