/*
 * Adapts a platform OLAP data reader into a Java Iterator of row arrays. It owns both the reader
 * and its connection and closes them together. hasNext itself advances the underlying cursor, so
 * each hasNext call must be followed by exactly one next.
 */
package kd.macc.iba.faf.datasync.olap.dao;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.function.Consumer;

import kd.bos.olap.dataSources.OlapConnection;
import kd.macc.iba.faf.datasync.olap.util.ShrekOlapUtils;

public class OlapDataReader implements AutoCloseable, Iterator<Object[]>, Serializable {
    private static final long serialVersionUID = -5299158378349842133L;
    private boolean excludeStr = false;
    private OlapConnection conn = null;
    protected kd.bos.olap.dataSources.OlapDataReader reader = null;

    public OlapDataReader(OlapConnection conn, kd.bos.olap.dataSources.OlapDataReader reader, boolean excludeStr) {
        this.conn = conn;
        this.excludeStr = excludeStr;
        this.reader = reader;
    }

    /**
     * The two-argument form sets excludeStr to true, which turns on the first-column replacement
     * in next.
     */
    public OlapDataReader(OlapConnection conn, kd.bos.olap.dataSources.OlapDataReader reader) {
        this(conn, reader, true);
    }

    @Override
    public void close() {
        ShrekOlapUtils.close(this.reader);
        ShrekOlapUtils.close(this.conn);
    }

    @Override
    public boolean hasNext() {
        if (this.reader != null) {
            // Advancing happens here, not in next, so two hasNext calls in a row skip a row.
            return this.reader.next();
        }
        return false;
    }

    @Override
    public Object[] next() {
        if (this.reader != null) {
            // A new array sized to the field count is built for each row, so callers may keep
            // earlier rows.
            Object[] values = new Object[this.reader.getFieldCount()];
            this.reader.getValues(values);
            // 首列非数值时按0处理
            if (excludeStr && values[0] != null && !(values[0] instanceof Number)) {
                values[0] = BigDecimal.ZERO;
            }
            return values;
        }
        return null;
    }

    @Override
    public void forEachRemaining(Consumer action) {
        // Callers must loop with hasNext and next, because this method always throws.
        throw new UnsupportedOperationException("forEachRemaining");
    }

}
