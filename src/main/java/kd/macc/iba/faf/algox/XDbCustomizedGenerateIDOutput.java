/*
 * Like XDbCustomizedOutput, for inserts whose fid column is a parameter: each row written gets a
 * new global id in place of the id it carries.
 */
package kd.macc.iba.faf.algox;

import kd.bos.db.DB;

public class XDbCustomizedGenerateIDOutput extends XDbCustomizedOutput {

    private static final long serialVersionUID = -1447913016624946011L;

    private final int idIndex;

    public XDbCustomizedGenerateIDOutput(XSQLBuilder builder) {
        super(builder);
        this.idIndex = builder.getRowMeta().getFieldIndex("fid", false);
    }

    @Override
    public void write(Object[] values) {
        if (idIndex >= 0) {
            values[idIndex] = DB.genGlobalLongId();
        }
        super.write(values);
    }
}
