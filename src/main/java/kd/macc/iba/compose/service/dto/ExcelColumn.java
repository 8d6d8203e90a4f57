/*
 * A column of a downloaded Excel sheet, made from a detail or source view column: field and title.
 */
package kd.macc.iba.compose.service.dto;

public class ExcelColumn {

    private final String number;

    private final String name;

    public ExcelColumn(IndexDetailColumn column) {
        this.number = column.getNumber();
        this.name = column.getName();
    }

    public ExcelColumn(IndexSourceColumn column) {
        this.number = column.getNumber();
        this.name = column.getName();
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
