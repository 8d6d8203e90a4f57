/*
 * A job output that runs an XSQLBuilder's statement once per row on the default route, binding the
 * row's values as the statement's parameters (laid out by the builder unless a row layout is given).
 */
package kd.macc.iba.faf.algox;

import kd.bos.algo.RowMeta;

public class XDbCustomizedOutput extends XDbOutput {

    private static final long serialVersionUID = 5911553393432004117L;

    public XDbCustomizedOutput(XSQLBuilder builder) {
        this(builder, builder.getRowMeta());
    }

    public XDbCustomizedOutput(XSQLBuilder builder, RowMeta rowMeta) {
        super("fias", builder.toSQL(), rowMeta);
    }
}
