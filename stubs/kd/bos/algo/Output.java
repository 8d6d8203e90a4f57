/*
 * Stand-in for the platform's data set destination (kd.bos.algo.Output). When a job runs, each
 * output is opened with the layout of the rows it gets, receives every row, then is closed.
 */
package kd.bos.algo;

import java.io.Serializable;

public interface Output extends Serializable {

    void open(RowMeta rowMeta);

    void write(Object[] values);

    void close();
}
