/*
 * Stand-in for the platform's job row (kd.bos.algox.RowX): an array of values read and set by
 * position, converted to the asked type on reading.
 */
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.DataType;

public class RowX implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object[] values;

    public RowX(int size) {
        this.values = new Object[size];
    }

    /** A row over the given array (not copied). */
    public RowX(Object[] values) {
        this.values = values;
    }

    /** The row's own array: changing it changes the row. */
    public Object[] values() {
        return values;
    }

    public void setValues(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public RowX copy() {
        return new RowX(values.clone());
    }

    public String getString(int index) {
        return (String) DataType.StringType.convertValue(values[index]);
    }

    public Long getLong(int index) {
        return (Long) DataType.LongType.convertValue(values[index]);
    }

    public BigDecimal getBigDecimal(int index) {
        return (BigDecimal) DataType.BigDecimalType.convertValue(values[index]);
    }

    public Date getDate(int index) {
        return (Date) DataType.DateType.convertValue(values[index]);
    }

    public Timestamp getTimestamp(int index) {
        return (Timestamp) DataType.TimestampType.convertValue(values[index]);
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
