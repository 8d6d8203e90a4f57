/*
 * Stand-in for the platform's join row function of a job (kd.bos.algox.JoinFunction): one result row
 * per joined pair; the side without a match (outer joins) is null.
 */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class JoinFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract RowX join(RowX left, RowX right);

    public abstract RowMeta getResultRowMeta();
}
