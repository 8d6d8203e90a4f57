/*
 * Checks the SQL text and row meta built by XSQLBuilder and FAFSQLBuilder, then runs statements
 * against the in-memory store: ClickHouse deletes on one route and row-by-row writes through the
 * two output classes on another. In these builders a column given a DataType becomes a '?'
 * placeholder and a row-meta field, in call order. A column given a literal is written inline, and
 * embedded quotes in string literals are doubled. The last two tests reset the store and create
 * their own tables first.
 */
package kd.macc.iba.faf.algox;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.DataStore;
import kd.macc.iba.faf.designer.meta.ClickHouseSQLBuilder;

class SQLBuilderTest {

    @Test
    void xsqlBuilderBindsTypedColumnsAndWritesValues() {
        XSQLBuilder insert = new XSQLBuilder("t_x", XSQLBuilderType.INSERT)
                .insert("fid", DataType.LongType).insert("forg", DataType.LongType)
                .insert("fdel", 0L).insert("fsourceformid", "it's");
        // it's becomes 'it''s' and 0L is written inline, so only fid and forg get placeholders.
        assertEquals("INSERT INTO t_x (fid,forg,fdel,fsourceformid) VALUES (?,?,0,'it''s')", insert.toSQL());
        assertEquals(List.of("fid", "forg"), Arrays.asList(insert.getRowMeta().getFieldNames()));

        XSQLBuilder update = new XSQLBuilder("t_x", XSQLBuilderType.UPDATE).set("fsummaryid", DataType.LongType)
                .set("foperationstatus", 1L);
        update.where().eq("fid", DataType.LongType).eq("forg", DataType.LongType);
        assertEquals("UPDATE t_x SET fsummaryid = ?, foperationstatus = 1 WHERE fid = ? AND forg = ?", update.toSQL());
        // SET fields come before WHERE fields in the row meta, the same order as the placeholders
        // in the text.
        assertEquals(List.of("fsummaryid", "fid", "forg"), Arrays.asList(update.getRowMeta().getFieldNames()));
    }

    @Test
    void fafSQLBuilderKeepsParametersInOrder() {
        FAFSQLBuilder update = new FAFSQLBuilder("t_x").set("fa").set("fb");
        // where("fid") adds an untyped placeholder condition, and eq with a type adds forg, joined
        // by AND.
        assertEquals("UPDATE t_x SET fa = ?, fb = ? WHERE fid = ? AND forg = ?",
                update.where("fid").eq("forg", DataType.LongType).toUpdateSQL());

        FAFSQLBuilder delete = new FAFSQLBuilder("t_x");
        // in("forg", 2) gives two placeholders, and params supplies their values in the same
        // order.
        delete.where().in("forg", 2).params(List.of(1L, 2L));
        delete.betweenAnd("fperiod", DataType.TimestampType).params("a").params("b");
        // A string passed to eq goes in as written, so ' ' stays a literal; the notIn values
        // become parameters after the earlier ones, which gives the six values asserted below.
        delete.eq("fimportbatch", "' '").notIn("fdatastatus", "3", "4");
        assertEquals("DELETE FROM t_x WHERE forg IN (?,?) AND fperiod BETWEEN ? AND ? AND fimportbatch = ' ' AND fdatastatus NOT IN (?,?)",
                delete.toDeleteSQL());
        assertArrayEquals(new Object[]{1L, 2L, "a", "b", "3", "4"}, delete.getParams());
    }

    @Test
    void clickHouseDeletesRunOnTheStore() {
        DataStore.reset();
        DBRoute route = DBRoute.of("faf_ck");
        DB.execute(route, "CREATE TABLE t_m_d (fid BIGINT, forg BIGINT, fperiod BIGINT, fimportbatch VARCHAR)");
        DB.execute(route, "INSERT INTO t_m_d VALUES (1, 10, 20, ' '), (2, 10, 20, 'IMP-1'), (3, 11, 20, ' ')");
        // With this data, deleteDataDetail removes only row 1: row 2 stays because of its import
        // batch, and row 3 because of its org.
        new ClickHouseSQLBuilder(route, "m_d").deleteDataDetail("org", 10L, "period", 20L);
        assertEquals(List.of(2L, 3L), DB.query(route, "SELECT fid FROM t_m_d ORDER BY fid", rs -> {
            List<Long> ids = new java.util.ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        }));
        // deleteData then removes row 2 as well, whatever its batch, which leaves row 3 alone.
        new ClickHouseSQLBuilder(route, "m_d").deleteData("org", 10L, "period", 20L);
        assertEquals(1L, (long) DB.query(route, "SELECT COUNT(1) FROM t_m_d", rs -> rs.next() ? rs.getLong(1) : 0L));
    }

    @Test
    void outputsRunTheStatementsPerRow() {
        DataStore.reset();
        DBRoute route = DBRoute.of("fias");
        DB.execute(route, "CREATE TABLE t_x (fid BIGINT PRIMARY KEY, forg BIGINT, famount DECIMAL(38,10), fdel BIGINT)");
        XSQLBuilder insert = new XSQLBuilder("t_x", XSQLBuilderType.INSERT).insert("fid", DataType.LongType)
                .insert("forg", DataType.LongType).insert("famount", DataType.BigDecimalType).insert("fdel", 0L);
        // Both rows pass 0 as fid, and the check below counts only rows whose fid is not 0, so
        // both rows must receive generated ids.
        XDbCustomizedGenerateIDOutput generated = new XDbCustomizedGenerateIDOutput(insert);
        generated.open();
        generated.write(new Object[]{0L, 10L, new BigDecimal("1.5")});
        // The amount arrives as the string "2" and must be stored as a decimal for the sum below
        // to work.
        generated.write(new Object[]{0L, 11L, "2"});
        generated.close();

        XSQLBuilder update = new XSQLBuilder("t_x", XSQLBuilderType.UPDATE).set("famount", DataType.BigDecimalType);
        update.where().eq("forg", DataType.LongType);
        XDbOutput output = new XDbOutput("fias", update.toSQL(), update.getRowMeta());
        output.open();
        // Values follow the row meta: famount 7 first, then org 11 for the WHERE clause, so the
        // second row's 2 becomes 7.
        output.write(new Object[]{new BigDecimal("7"), 11L});
        output.close();

        BigDecimal total = BigDecimal.ZERO;
        int rows = 0;
        for (Row row : DB.queryDataSet("t", route, "SELECT fid, famount FROM t_x WHERE fid <> 0 AND fdel = 0")) {
            total = total.add(row.getBigDecimal("famount"));
            rows++;
        }
        assertEquals(2, rows);
        // 1.5 plus 7 gives 8.5; compareTo ignores the extra scale of the DECIMAL(38,10) column.
        assertEquals(0, new BigDecimal("8.5").compareTo(total));
    }
}
