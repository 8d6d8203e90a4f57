/*
 * Stand-in for the platform's row mapping of a data set (kd.bos.algo.MapFunction): each row gives
 * the values of one result row, laid out as getResultRowMeta. The data set sets the source layout
 * when the function has none.
 */
package kd.bos.algo;

import java.io.Serializable;

public abstract class MapFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    protected RowMeta sourceRowMeta;

    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    public void setSourceRowMeta(RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
    }
}
