/*
 * Stand-in for the platform's input reading a data set (kd.bos.algo.input.DataSetInput): its rows
 * are the data set's rows not read yet; the data set is closed once they are read.
 */
package kd.bos.algo.input;

import java.util.Iterator;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class DataSetInput implements CustomizedInput {

    private static final long serialVersionUID = 1L;

    private final transient DataSet dataSet;

    public DataSetInput(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    @Override
    public RowMeta getRowMeta() {
        return dataSet.getRowMeta();
    }

    @Override
    public Iterator<Object[]> createIterator() {
        int n = dataSet.getRowMeta().getFieldCount();
        return new Iterator<Object[]>() {
            @Override
            public boolean hasNext() {
                return dataSet.hasNext();
            }

            @Override
            public Object[] next() {
                Row row = dataSet.next();
                Object[] values = new Object[n];
                for (int i = 0; i < n; i++) {
                    values[i] = row.get(i);
                }
                return values;
            }
        };
    }

    @Override
    public void close() {
        dataSet.close();
    }
}
