/*
 * A column of an index's detail view: its type (dimension or measure), the field it reads, its title, and
 * whether it holds a member id rather than a value to show.
 */
package kd.macc.iba.compose.service.dto;

public class IndexDetailColumn {

    /** 列类型：dimension、measure */
    private String columnType;

    /** 字段 */
    private String number;

    /** 列名 */
    private String name;

    /** 是否为ID列 */
    private boolean idColumn;

    public IndexDetailColumn() {
    }

    public IndexDetailColumn(String columnType, String number, String name) {
        this(columnType, number, name, false);
    }

    public IndexDetailColumn(String columnType, String number, String name, boolean idColumn) {
        this.columnType = columnType;
        this.number = number;
        this.name = name;
        this.idColumn = idColumn;
    }

    public String getColumnType() {
        return columnType;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isIdColumn() {
        return idColumn;
    }
}
