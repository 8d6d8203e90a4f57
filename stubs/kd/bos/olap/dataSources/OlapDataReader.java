/*
 * Stand-in for the platform's OLAP data reader (kd.bos.olap.dataSources.OlapDataReader): a cursor over
 * the selected cells; next moves to the next cell, getValues copies its values.
 */
package kd.bos.olap.dataSources;

import java.util.List;

public class OlapDataReader implements AutoCloseable {

    private final int fieldCount;
    private final List<Object[]> rows;
    private int pos = -1;

    OlapDataReader(int fieldCount, List<Object[]> rows) {
        this.fieldCount = fieldCount;
        this.rows = rows;
    }

    public boolean next() {
        pos++;
        return pos < rows.size();
    }

    public int getFieldCount() {
        return fieldCount;
    }

    public void getValues(Object[] values) {
        System.arraycopy(rows.get(pos), 0, values, 0, Math.min(values.length, fieldCount));
    }

    @Override
    public void close() {
        pos = rows.size();
    }
}
