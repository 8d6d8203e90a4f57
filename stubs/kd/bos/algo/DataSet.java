/*
 * Stand-in for the platform's data set (kd.bos.algo.DataSet): rows read once, in order, and
 * operations that each consume this data set and give a new one, computed in memory.
 */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    /** This data set's rows (the same single pass as hasNext and next). */
    @Override
    Iterator<Row> iterator();

    @Override
    void close();

    /** An independent data set of the rows not read yet; this one still reads them too. */
    DataSet copy();

    /** Rows of the given expressions, each "expr [as alias]" or a comma separated list of them. */
    DataSet select(String... fields);

    DataSet filter(String condition);

    DataSet filter(FilterFunction func);

    DataSet map(MapFunction func);

    DataSet removeFields(String... fields);

    DataSet addField(String expression, String alias);

    DataSet addFields(String[] expressions, String[] aliases);

    GroupbyDataSet groupBy(String... fields);

    JoinDataSet join(DataSet other);

    JoinDataSet leftJoin(DataSet other);

    JoinDataSet fullJoin(DataSet other);

    /** This data set's rows, then the other's, converted to this one's field types. */
    DataSet union(DataSet other);

    /** Sorted by items "field [asc|desc]". */
    DataSet orderBy(String... fields);

    DataSet distinct();

    DataSet top(int count);

    DataSet limit(int start, int count);

    CachedDataSet cache(CacheHint hint);
}
