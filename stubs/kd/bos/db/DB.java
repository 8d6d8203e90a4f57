/*
 * Stand-in for the platform's SQL access (kd.bos.db.DB): statements run on the one H2 store that
 * the ORM helpers use, so what one writes the other reads. Ids come from genGlobalLongId.
 */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.orm.impl.DataStore;

public class DB {

    private static final Pattern WRITTEN_TABLE = Pattern.compile("(?i)\\b(?:update|insert\\s+into|delete\\s+from|merge\\s+into)\\s+(\\w+)");

    public static long genGlobalLongId() {
        return DataStore.genId();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.genId();
        }
        return ids;
    }

    public static int update(DBRoute route, String sql) {
        return update(route, sql, new Object[0]);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            int count = ps.executeUpdate();
            DataStore.markTableChanged(writtenTable(sql));
            return count;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            boolean result = ps.execute();
            DataStore.markTableChanged(writtenTable(sql));
            return result;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /**
     * Every statement goes to the single DataStore connection whatever route the caller passes,
     * where the platform's DB runs it on the database that the route names.
     */
    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = DataStore.connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            ps.setObject(i + 1, value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)
                    ? new java.sql.Timestamp(((java.util.Date) value).getTime()) : value);
        }
        return ps;
    }

    private static String writtenTable(String sql) {
        Matcher m = WRITTEN_TABLE.matcher(sql);
        return m.find() ? m.group(1) : null;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    /** The statement's rows as a DataSet, its fields named and typed from the result's columns. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            Field[] fields = new Field[meta.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(meta.getColumnLabel(i + 1).toLowerCase(), DataType.fromSqlType(meta.getColumnType(i + 1)));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return Algo.create(algoKey).createDataSet(rows, new RowMeta(fields));
        });
    }
}
