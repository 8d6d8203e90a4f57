/*
 * Deletes rows of one org and period from a model table on a ClickHouse route, by a lightweight
 * DELETE with parameters (which other SQL databases run as well). The detail table keeps rows that
 * came in through an import batch.
 */
package kd.macc.iba.faf.designer.meta;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ClickHouseSQLBuilder {

    private final DBRoute dbRoute;
    private final String table;

    public ClickHouseSQLBuilder(DBRoute dbRoute, String entityNumber) {
        this.dbRoute = dbRoute;
        this.table = "t_" + entityNumber;
    }

    public void deleteData(String orgNumber, Object orgId, String periodNumber, Object periodId) {
        DB.execute(dbRoute, String.format("DELETE FROM %s WHERE f%s = ? AND f%s = ?", table, orgNumber, periodNumber),
                new Object[]{orgId, periodId});
    }

    public void deleteDataDetail(String orgNumber, Object orgId, String periodNumber, Object periodId) {
        DB.execute(dbRoute, String.format("DELETE FROM %s WHERE f%s = ? AND f%s = ? AND fimportbatch = ' '", table, orgNumber,
                periodNumber), new Object[]{orgId, periodId});
    }
}
