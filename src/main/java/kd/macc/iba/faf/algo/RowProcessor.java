/*
 * Reads and writes row values by field name, turning each name into a column position through the
 * row meta given at construction. The same instance serves read-only Row objects and mutable value
 * arrays laid out like that meta.
 */
package kd.macc.iba.faf.algo;

import java.io.Serializable;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 按字段名读写数据行：字段位置取自构造时的行元数据，可读 Row 也可读写行的值数组
 */
public class RowProcessor implements Serializable {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;

    public RowProcessor(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(String fieldName, Row row) {
        // The cast is unchecked: a wrong T shows up as a ClassCastException where the caller
        // assigns the result, not here.
        return (T) row.get(rowMeta.getFieldIndex(fieldName));
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(String fieldName, Object[] rowValues) {
        return (T) rowValues[rowMeta.getFieldIndex(fieldName)];
    }

    public void updateValue(String fieldName, Object[] rowValues, Object value) {
        // Writes into the caller's array in place.
        rowValues[rowMeta.getFieldIndex(fieldName)] = value;
    }
}
