/*
 * Writes update and delete statements over one table with their conditions joined by "and".
 * Values are parameters: set columns and where(column)/eq(column, type) conditions are bound per
 * row by the output that runs the update, while in, between and not-in conditions take the values
 * given through params (or notIn's own) in the order written, read back by getParams. eq with a
 * text compares with the SQL literal as written (such as "' '").
 *
 *   new FAFSQLBuilder("t_x").set("fa").where("fid").eq("forg", LongType).toUpdateSQL()
 *     gives UPDATE t_x SET fa = ? WHERE fid = ? AND forg = ?
 *   new FAFSQLBuilder("t_x").where().in("forg", 2).params(orgs).eq("fb", "' '").toDeleteSQL()
 *     gives DELETE FROM t_x WHERE forg IN (?,?) AND fb = ' '
 */
package kd.macc.iba.faf.algox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataType;

public class FAFSQLBuilder {

    private final String table;
    private final List<String> sets = new ArrayList<>();
    private final List<String> conditions = new ArrayList<>();
    private final List<Object> params = new ArrayList<>();

    public FAFSQLBuilder(String table) {
        this.table = table;
    }

    public FAFSQLBuilder set(String column) {
        sets.add(column + " = ?");
        return this;
    }

    public FAFSQLBuilder where() {
        return this;
    }

    public FAFSQLBuilder where(String column) {
        conditions.add(column + " = ?");
        return this;
    }

    public FAFSQLBuilder eq(String column, DataType dataType) {
        conditions.add(column + " = ?");
        return this;
    }

    public FAFSQLBuilder eq(String column, String sqlValue) {
        conditions.add(column + " = " + sqlValue);
        return this;
    }

    public FAFSQLBuilder in(String column, int size) {
        conditions.add(column + " IN (" + String.join(",", Collections.nCopies(size, "?")) + ")");
        return this;
    }

    public FAFSQLBuilder notIn(String column, Object... values) {
        conditions.add(column + " NOT IN (" + String.join(",", Collections.nCopies(values.length, "?")) + ")");
        Collections.addAll(params, values);
        return this;
    }

    public FAFSQLBuilder betweenAnd(String column, DataType dataType) {
        conditions.add(column + " BETWEEN ? AND ?");
        return this;
    }

    public FAFSQLBuilder params(Object value) {
        params.add(value);
        return this;
    }

    public FAFSQLBuilder params(Collection<?> values) {
        params.addAll(values);
        return this;
    }

    public Object[] getParams() {
        return params.toArray();
    }

    public String toUpdateSQL() {
        return "UPDATE " + table + " SET " + String.join(", ", sets) + where(conditions);
    }

    public String toDeleteSQL() {
        return "DELETE FROM " + table + where(conditions);
    }

    private static String where(List<String> conditions) {
        return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
    }
}
