/*
 * Stand-in for the platform's row mapping of a job (kd.bos.algox.MapFunction): one result row,
 * laid out as getResultRowMeta, per row. The data set sets the source layout when the function has
 * none.
 */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class MapFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    protected RowMeta sourceRowMeta;

    public abstract RowX map(RowX row);

    public abstract RowMeta getResultRowMeta();

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    public void setSourceRowMeta(RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
    }
}
