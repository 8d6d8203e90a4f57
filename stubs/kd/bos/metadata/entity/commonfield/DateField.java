/*
 * Stand-in for the platform's date field metadata (kd.bos.metadata.entity.commonfield.DateField).
 */
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DateProp;

public class DateField extends Field<DateProp> {

    @Override
    protected DateProp newProperty(String name) {
        return new DateProp(name);
    }
}
