/*
 * The result of a model data query: code "0" with the columns, the rows (a DataSet) and the count of all
 * matching rows, or a failure code ("1" unless given) with its message.
 */
package kd.macc.iba.faf.dataquery.dto;

import java.util.List;

import kd.bos.algo.DataSet;

public class DataQueryResult {

    private String code;

    private String msg;

    private int total;

    private List<DataColumn> columns;

    private DataSet dataResult;

    public static DataQueryResult success() {
        DataQueryResult result = new DataQueryResult();
        result.code = "0";
        return result;
    }

    public static DataQueryResult fail(String msg) {
        return fail("1", msg);
    }

    public static DataQueryResult fail(String code, String msg) {
        DataQueryResult result = new DataQueryResult();
        result.code = code;
        result.msg = msg;
        return result;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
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
