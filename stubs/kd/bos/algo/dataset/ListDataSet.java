/*
 * Part of the stand-in for the platform's data set engine (kd.bos.algo): the data set of rows held
 * in a list, which every operation gives.
 */
package kd.bos.algo.dataset;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.env.Environment;

public class ListDataSet extends AbstractDataSet {

    private List<Object[]> rows;
    private final Runnable onClose;

    /** The rows are taken as they are, one value per field; onClose (may be null) runs on close. */
    public ListDataSet(Environment env, RowMeta rowMeta, List<Object[]> rows, Runnable onClose) {
        super("ListDataSet", env);
        this.rowMeta = rowMeta;
        this.rows = rows;
        this.onClose = onClose;
    }

    @Override
    protected InnerRowIterator createIterator() {
        Iterator<Object[]> it = rows.iterator();
        return new InnerRowIterator() {
            @Override
            public boolean _hasNext() {
                return it.hasNext();
            }

            @Override
            public Row _next() {
                return RowFactory.createRow(rowMeta, it.next());
            }
        };
    }

    @Override
    protected RowMeta createTargetRowMeta() {
        return rowMeta;
    }

    @Override
    protected void realClose() {
        rows = List.of();
        if (onClose != null) {
            onClose.run();
        }
    }
}
