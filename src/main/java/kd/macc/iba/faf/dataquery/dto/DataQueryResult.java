/*
 * Result holder built only through its static factories, which set code and message; total,
 * columns and the data set are filled in afterwards through setters.
 */
package kd.macc.iba.faf.dataquery.dto;

import java.util.List;

import kd.bos.algo.DataSet;

/**
 * 数据查询结果：编码 "0" 为成功，其他为失败并带出信息；成功时带总行数、列和数据集
 */
public class DataQueryResult {

    private String code;
    private String message;
    private int total;
    private List<DataColumn> columns;
    private DataSet dataResult;

    public static DataQueryResult success() {
        DataQueryResult result = new DataQueryResult();
        // Success carries no message, and total stays 0 until setTotal is called.
        result.code = "0";
        return result;
    }

    public static DataQueryResult fail(String message) {
        // The single-argument form always uses code "1"; callers needing another failure code use
        // the two-argument form.
        return fail("1", message);
    }

    public static DataQueryResult fail(String code, String message) {
        DataQueryResult result = new DataQueryResult();
        result.code = code;
        result.message = message;
        return result;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<DataColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<DataColumn> columns) {
        this.columns = columns;
    }

    public DataSet getDataResult() {
        return dataResult;
    }

    public void setDataResult(DataSet dataResult) {
        this.dataResult = dataResult;
    }
}
