/*
 * Stand-in for the platform's date property (kd.bos.entity.property.DateProp): a date without a
 * time of day.
 */
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {

    public DateProp() {
    }

    public DateProp(String name) {
        super(name);
    }
}
