/*
 * Stand-in for the platform's filter value setter (kd.bos.entity.filter.DefaultFilterValueSetter): gives
 * the values a filter row compares with; plug-ins override getFieldValue.
 */
package kd.bos.entity.filter;

import java.util.List;

public class DefaultFilterValueSetter {

    /** The row's values: its picked base data ids where there are any, else its values. */
    public List<Object> getFieldValue(SimpleFilterRow filterRow) {
        return filterRow.getCompareValues();
    }
}
