/*
 * An index's detail view: its columns, the first rows and the count of all rows.
 */
package kd.macc.iba.compose.service.dto;

import java.util.List;

/**
 * A plain holder: each setter keeps the reference it is given and each getter returns that same
 * object, so editing a list afterwards changes the result.
 */
public class QueryIndexDetailResult {

    /**
     * An int, so it reads 0 until set, the same as a real count of zero.
     */
    private int totalCount;

    private List<IndexDetailColumn> indexDetailColumns;

    /**
     * Rows are untyped arrays, and nothing here checks their length against the column list.
     */
    private List<Object[]> indexDatas;

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public List<IndexDetailColumn> getIndexDetailColumns() {
        return indexDetailColumns;
    }

    public void setIndexDetailColumns(List<IndexDetailColumn> indexDetailColumns) {
        this.indexDetailColumns = indexDetailColumns;
    }

    public List<Object[]> getIndexDatas() {
        return indexDatas;
    }

    public void setIndexDatas(List<Object[]> indexDatas) {
        this.indexDatas = indexDatas;
    }
}
