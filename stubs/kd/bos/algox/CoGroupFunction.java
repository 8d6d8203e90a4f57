/*
 * Stand-in for the platform's co-group function of a job (kd.bos.algox.CoGroupFunction): called once
 * per key found on either side, with that key's left rows and right rows (either may be empty).
 */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class CoGroupFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract void coGroup(Iterable<RowX> left, Iterable<RowX> right, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
