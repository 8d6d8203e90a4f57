/*
 * Stand-in for the platform's row filter of a data set (kd.bos.algo.FilterFunction).
 */
package kd.bos.algo;

import java.io.Serializable;

public abstract class FilterFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    /** True keeps the row. */
    public abstract boolean test(Row row);
}
