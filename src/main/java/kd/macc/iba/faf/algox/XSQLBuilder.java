/*
 * Writes the insert or update statement that a job output runs once per row. A column given a
 * DataType is a parameter, bound from the row's values in the order the columns were given
 * (insert or set columns first, then the where columns); a column given a value gets that value
 * written into the statement, the same for every row. getRowMeta lays out the parameters.
 *
 *   new XSQLBuilder("t_x", INSERT).insert("forg", LongType).insert("fdel", 0L).toSQL()
 *     gives INSERT INTO t_x (forg,fdel) VALUES (?,0)
 *   new XSQLBuilder("t_x", UPDATE).set("fsum", BigDecimalType).where().eq("fid", LongType).toSQL()
 *     gives UPDATE t_x SET fsum = ? WHERE fid = ?
 */
package kd.macc.iba.faf.algox;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public class XSQLBuilder implements Serializable {

    private static final long serialVersionUID = 2231905233371581227L;

    private final String table;
    private final XSQLBuilderType type;
    private final List<String> columns = new ArrayList<>();
    private final List<String> values = new ArrayList<>();
    private final List<String> wheres = new ArrayList<>();
    private final List<Field> params = new ArrayList<>();
    private final List<Field> whereParams = new ArrayList<>();

    public XSQLBuilder(String table, XSQLBuilderType type) {
        this.table = table;
        this.type = type;
    }

    public XSQLBuilder insert(String column, DataType dataType) {
        return column(column, dataType);
    }

    public XSQLBuilder insert(String column, Object value) {
        return column(column, value);
    }

    public XSQLBuilder set(String column, DataType dataType) {
        return column(column, dataType);
    }

    public XSQLBuilder set(String column, Object value) {
        return column(column, value);
    }

    private XSQLBuilder column(String column, Object valueOrType) {
        columns.add(column);
        if (valueOrType instanceof DataType) {
            values.add("?");
            params.add(new Field(column, (DataType) valueOrType));
        } else {
            values.add(literal(valueOrType));
        }
        return this;
    }

    public XSQLBuilder where() {
        return this;
    }

    public XSQLBuilder eq(String column, DataType dataType) {
        wheres.add(column + " = ?");
        whereParams.add(new Field(column, dataType));
        return this;
    }

    /** The parameters in binding order. */
    public RowMeta getRowMeta() {
        List<Field> fields = new ArrayList<>(params);
        fields.addAll(whereParams);
        return new RowMeta(fields.toArray(new Field[0]));
    }

    public String toSQL() {
        return type == XSQLBuilderType.INSERT ? toInsertSQL() : toUpdateSQL();
    }

    private String toInsertSQL() {
        return "INSERT INTO " + table + " (" + String.join(",", columns) + ") VALUES (" + String.join(",", values) + ")";
    }

    public String toUpdateSQL() {
        List<String> sets = new ArrayList<>(columns.size());
        for (int i = 0; i < columns.size(); i++) {
            sets.add(columns.get(i) + " = " + values.get(i));
        }
        String sql = "UPDATE " + table + " SET " + String.join(", ", sets);
        return wheres.isEmpty() ? sql : sql + " WHERE " + String.join(" AND ", wheres);
    }

    private static String literal(Object value) {
        if (value == null) {
            return "NULL";
        } else if (value instanceof Number) {
            return value.toString();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        } else if (value instanceof Date) {
            return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((Date) value) + "'";
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
