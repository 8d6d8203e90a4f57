/*
 * Stand-in for the platform's cached data set (kd.bos.algo.CachedDataSet): rows kept in memory under
 * a cache id until the cache hint's timeout passes or the cache is released; read back through
 * Algo.getCacheDataSet.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.dataset.ListDataSet;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.dataset.RowOps;

public class CachedDataSet {

    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private final String cacheId;
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private final long expiresAt;

    private CachedDataSet(String cacheId, RowMeta rowMeta, Collection<Object[]> rows, CacheHint hint) {
        this.cacheId = cacheId;
        this.rowMeta = rowMeta;
        this.rows = new ArrayList<>(rows);
        this.expiresAt = System.currentTimeMillis() + (hint == null ? CacheHint.getDefault() : hint).getTimeout();
    }

    /** Keeps the rows under the id (replacing what it held) and gives them as a cached data set. */
    public static CachedDataSet store(String cacheId, RowMeta rowMeta, Collection<Object[]> rows, CacheHint hint) {
        CachedDataSet cached = new CachedDataSet(cacheId, rowMeta, rows, hint);
        CACHE.put(cacheId, cached);
        return cached;
    }

    static CachedDataSet get(String cacheId) {
        CachedDataSet cached = cacheId == null ? null : CACHE.get(cacheId);
        if (cached != null && System.currentTimeMillis() > cached.expiresAt) {
            CACHE.remove(cacheId, cached);
            cached = null;
        }
        if (cached == null) {
            throw new AlgoException("Cached data set " + cacheId + " does not exist or has expired");
        }
        return cached;
    }

    public String getCacheId() {
        return cacheId;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public int getRowCount() {
        return rows.size();
    }

    /** Rows start to start + limit - 1 (counted from 0), fewer at the end. */
    public List<Row> getList(int start, int limit) {
        List<Row> list = new ArrayList<>();
        for (Object[] values : RowOps.limit(rows, start, limit)) {
            list.add(RowFactory.createRow(rowMeta, values.clone()));
        }
        return list;
    }

    public Iterator<Row> iterator(int start, int limit) {
        return getList(start, limit).iterator();
    }

    /** A data set of all the rows; with releaseOnClose, closing it releases this cache. */
    public DataSet toDataSet(Algo algo, boolean releaseOnClose) {
        List<Object[]> copy = new ArrayList<>(rows.size());
        for (Object[] values : rows) {
            copy.add(values.clone());
        }
        return new ListDataSet(algo, rowMeta, copy, releaseOnClose ? this::release : null);
    }

    /** Releases the cache: its id no longer finds it. */
    private void release() {
        CACHE.remove(cacheId, this);
    }
}
