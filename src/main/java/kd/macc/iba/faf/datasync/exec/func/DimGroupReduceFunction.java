/*
 * Reduce step that pivots the flex-field rows of one entry into a single row. Input rows are read
 * by position: column 0 is the entry id, column 1 the flex field name, and column 2 the value. The
 * output holds entryid followed by one string column per flex field, in the order the set gave
 * when the function was constructed. A flex field that has no row in the group stays null.
 */
package kd.macc.iba.faf.datasync.exec.func;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.ReduceGroupFunction;
import kd.bos.algox.RowX;

/**
 * 子分录辅助项行转列：同一分录（entryid）的各行（entryid、flexfield、value）合为一行，
 * 每个辅助项一列，值为该辅助项的 value
 */
public class DimGroupReduceFunction extends ReduceGroupFunction {

    private static final long serialVersionUID = -1785287364036905431L;

    private final List<String> dimFlexFields;

    private final RowMeta resultRowMeta;

    public DimGroupReduceFunction(Set<String> dimFlexFields) {
        this.dimFlexFields = new ArrayList<>(dimFlexFields);
        List<Field> fields = new ArrayList<>();
        fields.add(new Field("entryid", DataType.LongType));
        for (String flexField : this.dimFlexFields) {
            fields.add(new Field(flexField, DataType.StringType));
        }
        this.resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        RowX result = null;
        for (RowX row : rows) {
            if (result == null) {
                result = new RowX(resultRowMeta.getFieldCount());
                result.set(0, row.getLong(0));
            }
            // Flex fields not in the list are dropped. If the same field appears twice within one
            // entry, the later row's value wins.
            int index = dimFlexFields.indexOf(row.getString(1));
            if (index >= 0) {
                result.set(index + 1, row.getString(2));
            }
        }
        if (result != null) {
            collector.collect(result);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
