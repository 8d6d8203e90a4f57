/*
 * Stand-in for the platform's group function of a job (kd.bos.algox.ReduceGroupFunction): called
 * once per group with the group's rows; collects any number of result rows.
 */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class ReduceGroupFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract void reduce(Iterable<RowX> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
