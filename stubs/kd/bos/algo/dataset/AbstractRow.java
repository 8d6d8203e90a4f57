/*
 * Stand-in for the platform's array-backed row (kd.bos.algo.dataset.AbstractRow). values() is the
 * row's own array: changing it changes the row.
 */
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public abstract class AbstractRow implements Row {

    private static final long serialVersionUID = 1L;

    protected final RowMeta rowMeta;
    protected final Object[] values;

    protected AbstractRow(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public Object[] values() {
        return values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        return values[rowMeta.getFieldIndex(field)];
    }

    @Override
    public String getString(int index) {
        return (String) DataType.StringType.convertValue(get(index));
    }

    @Override
    public String getString(String field) {
        return (String) DataType.StringType.convertValue(get(field));
    }

    @Override
    public Long getLong(int index) {
        return (Long) DataType.LongType.convertValue(get(index));
    }

    @Override
    public Long getLong(String field) {
        return (Long) DataType.LongType.convertValue(get(field));
    }

    @Override
    public Integer getInteger(int index) {
        return (Integer) DataType.IntegerType.convertValue(get(index));
    }

    @Override
    public Integer getInteger(String field) {
        return (Integer) DataType.IntegerType.convertValue(get(field));
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        return (BigDecimal) DataType.BigDecimalType.convertValue(get(index));
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return (BigDecimal) DataType.BigDecimalType.convertValue(get(field));
    }

    @Override
    public Boolean getBoolean(int index) {
        return (Boolean) DataType.BooleanType.convertValue(get(index));
    }

    @Override
    public Boolean getBoolean(String field) {
        return (Boolean) DataType.BooleanType.convertValue(get(field));
    }

    @Override
    public Date getDate(int index) {
        return (Date) DataType.DateType.convertValue(get(index));
    }

    @Override
    public Date getDate(String field) {
        return (Date) DataType.DateType.convertValue(get(field));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(rowMeta.getField(i).getName()).append('=').append(values[i]);
        }
        return sb.append(']').toString();
    }
}
