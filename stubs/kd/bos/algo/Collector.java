/*
 * Stand-in for the platform's result row sink of a data set group function (kd.bos.algo.Collector).
 */
package kd.bos.algo;

public interface Collector {

    /** Adds a result row, laid out as the function's result row meta. */
    void collect(Object[] values);
}
