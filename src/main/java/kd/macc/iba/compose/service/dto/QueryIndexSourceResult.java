/*
 * An index's source view: the model's columns, the rows read and the count of all rows.
 */
package kd.macc.iba.compose.service.dto;

import java.util.List;

/**
 * No logic of its own: each setter stores the reference it is given and each getter returns it, so
 * later edits to a list show in the result.
 */
public class QueryIndexSourceResult {

    /**
     * Defaults to 0 when never set.
     */
    private int totalCount;

    private List<IndexSourceColumn> indexSourceColumns;

    /**
     * Each row is an untyped array, and nothing here checks its length.
     */
    private List<Object[]> indexDatas;

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public List<IndexSourceColumn> getIndexSourceColumns() {
        return indexSourceColumns;
    }

    public void setIndexSourceColumns(List<IndexSourceColumn> indexSourceColumns) {
        this.indexSourceColumns = indexSourceColumns;
    }

    public List<Object[]> getIndexDatas() {
        return indexDatas;
    }

    public void setIndexDatas(List<Object[]> indexDatas) {
        this.indexDatas = indexDatas;
    }
}
