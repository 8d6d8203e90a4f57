/*
 * Stand-in for the platform's row mapping of a job (kd.bos.algox.MapFunction): one result row,
 * laid out as getResultRowMeta, per row.
 */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class MapFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract RowX map(RowX row);

    public abstract RowMeta getResultRowMeta();
}
