/*
 * Stand-in for the platform's one-to-many row mapping of a job (kd.bos.algox.FlatMapFunction): any
 * number of result rows, laid out as getResultRowMeta, per row.
 */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class FlatMapFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract void flatMap(RowX row, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
