/*
 * Stand-in for the platform's result row sink of a job function (kd.bos.algox.Collector).
 */
package kd.bos.algox;

public interface Collector {

    /** Adds a result row, laid out as the function's result row meta. */
    void collect(RowX row);
}
