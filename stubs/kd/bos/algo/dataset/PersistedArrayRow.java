/*
 * Stand-in for the platform's plain array row (kd.bos.algo.dataset.PersistedArrayRow): the row
 * class of every data set here.
 */
package kd.bos.algo.dataset;

import kd.bos.algo.RowMeta;

public class PersistedArrayRow extends AbstractRow {

    private static final long serialVersionUID = 1L;

    public PersistedArrayRow(RowMeta rowMeta, Object[] values) {
        super(rowMeta, values);
    }
}
