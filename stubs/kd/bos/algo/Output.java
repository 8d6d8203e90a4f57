/*
 * Stand-in for the platform's data set destination (kd.bos.algo.Output). When a job runs, each
 * output is opened, receives every row of its data set, then is closed.
 */
package kd.bos.algo;

import java.io.Serializable;

public interface Output extends Serializable {

    void open();

    void write(Object[] values);

    void close();
}
