/*
 * Ties one value of an index to the index model's rows: the index, the value type (the current
 * value or a comparison such as year-on-year), the result column that holds that value, and, once
 * a function has looked it up, that column's position.
 */
package kd.macc.iba.faf.bservice.index;

import java.io.Serializable;

public class IndexValueLink implements Serializable {

    private static final long serialVersionUID = -2750180457781427046L;

    private long indexPk;
    private String valueType;
    private String columnKey;
    private int columnIndex = -1;

    public long getIndexPk() {
        return indexPk;
    }

    public void setIndexPk(long indexPk) {
        this.indexPk = indexPk;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getColumnKey() {
        return columnKey;
    }

    public void setColumnKey(String columnKey) {
        this.columnKey = columnKey;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }
}
