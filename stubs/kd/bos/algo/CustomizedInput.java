/*
 * Stand-in for the platform's self-made data source (kd.bos.algo.CustomizedInput): its rows come
 * from createIterator, laid out as getRowMeta; close is called once they are read.
 */
package kd.bos.algo;

import java.util.Iterator;

public interface CustomizedInput extends Input {

    RowMeta getRowMeta();

    Iterator<Object[]> createIterator();

    void close();
}
