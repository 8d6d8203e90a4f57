/*
 * A job output that runs one statement per row on a database route, the row's values bound in
 * order as its parameters, converted to the types of the given row layout.
 */
package kd.macc.iba.faf.algox;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class XDbOutput implements Output {

    private static final long serialVersionUID = -4300733939045564372L;

    private final String routeKey;
    private final String sql;
    private final RowMeta rowMeta;

    public XDbOutput(String routeKey, String sql, RowMeta rowMeta) {
        this.routeKey = routeKey;
        this.sql = sql;
        this.rowMeta = rowMeta;
    }

    @Override
    public void open() {
    }

    @Override
    public void write(Object[] values) {
        Object[] params = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            params[i] = i < rowMeta.getFieldCount() ? rowMeta.getDataType(i).convertValue(values[i]) : values[i];
        }
        DB.update(DBRoute.of(routeKey), sql, params);
    }

    @Override
    public void close() {
    }
}
