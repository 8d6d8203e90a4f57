/*
 * Stand-in for the platform's row filter of a job (kd.bos.algox.FilterFunction).
 */
package kd.bos.algox;

import java.io.Serializable;

public abstract class FilterFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    /** True keeps the row. */
    public abstract boolean test(RowX row);
}
