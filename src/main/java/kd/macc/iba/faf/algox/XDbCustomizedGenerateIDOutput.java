/*
 * Like XDbCustomizedOutput, for inserts whose fid column is a parameter: each row written gets a
 * new global id (a Long, whatever type the rows give fid) in place of the id it carries.
 */
package kd.macc.iba.faf.algox;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;

public class XDbCustomizedGenerateIDOutput extends XDbCustomizedOutput {

    private static final long serialVersionUID = -1447913016624946011L;

    private final int idIndex;

    public XDbCustomizedGenerateIDOutput(XSQLBuilder builder) {
        super(builder, idAsLong(builder.getRowMeta()));
        this.idIndex = builder.getRowMeta().getFieldIndex("fid", false);
    }

    /** The builder's layout with fid a Long, as the ids written are, whatever type the rows gave it. */
    private static RowMeta idAsLong(RowMeta rowMeta) {
        Field[] fields = rowMeta.getFields().clone();
        int index = rowMeta.getFieldIndex("fid", false);
        if (index >= 0) {
            fields[index] = new Field(fields[index].getName(), DataType.LongType);
        }
        return new RowMeta(fields);
    }

    @Override
    public void write(Object[] values) {
        if (idIndex >= 0) {
            values[idIndex] = DB.genGlobalLongId();
        }
        super.write(values);
    }
}
