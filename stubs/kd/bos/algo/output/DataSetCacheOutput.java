/*
 * Stand-in for the platform's output into a cached data set (kd.bos.algo.output.DataSetCacheOutput):
 * the rows written are cached under getId when the output closes, read back through
 * Algo.getCacheDataSet.
 */
package kd.bos.algo.output;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowOps;

public class DataSetCacheOutput implements Output {

    private static final long serialVersionUID = 1L;

    private final String id = UUID.randomUUID().toString();
    private final RowMeta rowMeta;
    private final CacheHint cacheHint;
    private transient List<Object[]> rows;

    public DataSetCacheOutput(RowMeta rowMeta, CacheHint cacheHint) {
        this.rowMeta = rowMeta;
        this.cacheHint = cacheHint;
    }

    /** The cache id the rows are kept under. */
    public String getId() {
        return id;
    }

    @Override
    public void open() {
        rows = new ArrayList<>();
    }

    @Override
    public void write(Object[] values) {
        rows.add(RowOps.conform(values, rowMeta));
    }

    @Override
    public void close() {
        CachedDataSet.store(id, rowMeta, rows, cacheHint);
        rows = null;
    }
}
