/*
 * Stand-in for the platform's filter value (kd.bos.entity.filter.FilterValue): one value of a filter
 * row, as the user entered or picked it.
 */
package kd.bos.entity.filter;

import java.io.Serializable;

public class FilterValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object value;

    public FilterValue() {
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
