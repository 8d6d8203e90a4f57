/*
 * Stand-in for the platform's row factory (kd.bos.algo.dataset.RowFactory).
 */
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public final class RowFactory {

    private RowFactory() {
    }

    /** A row over the given array (not copied); it must have one value per field. */
    public static Row createRow(RowMeta rowMeta, Object[] values) {
        if (values.length != rowMeta.getFieldCount()) {
            throw new IllegalArgumentException("Row has " + values.length + " values, meta has "
                    + rowMeta.getFieldCount() + " fields: " + rowMeta);
        }
        return new PersistedArrayRow(rowMeta, values);
    }
}
