/*
 * Stand-in for the platform's data set engine entry (kd.bos.algo.Algo): makes in-memory data sets
 * from rows or inputs, and finds cached ones.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.dataset.ListDataSet;
import kd.bos.algo.dataset.RowOps;
import kd.bos.algo.env.Environment;

public class Algo implements Environment {

    private final String key;

    protected Algo(String key) {
        this.key = key;
    }

    public static Algo create(String key) {
        return new Algo(key);
    }

    /** A data set of the given rows, each with one value per field, converted to the fields' types. */
    public DataSet createDataSet(Collection<Object[]> rows, RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            list.add(RowOps.conform(row, rowMeta));
        }
        return new ListDataSet(this, rowMeta, list, null);
    }

    /** A data set of the inputs' rows, one input after the other, laid out as the first input. */
    public DataSet createDataSet(Input[] inputs) {
        RowMeta meta = RowOps.inputMeta(inputs);
        return new ListDataSet(this, meta, RowOps.read(inputs, meta), null);
    }

    /** The cached data set of the id; throws AlgoException when it is gone or expired. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        return CachedDataSet.get(cacheId);
    }

    @Override
    public String toString() {
        return "Algo[" + key + "]";
    }
}
