/*
 * Stand-in for another app's service, the ORM service of ai/chatbi: invokeSql runs the SQL it is
 * given ("sql", its "params") on the one store and answers its columns ("fields", each with its
 * "fieldCode") and rows ("rows", each a list of values). The ChatBI data set id ("dataSetId") only
 * names where the SQL's table comes from.
 */
package kd.ai.chatbi.mservice;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ORMServiceImpl {

    public Map<String, List<Object>> invokeSql(Map<String, Object> param) {
        Object[] params = (Object[]) param.get("params");
        return DB.query(DBRoute.of("ai"), (String) param.get("sql"), params, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            List<Object> fields = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                Map<String, Object> field = new LinkedHashMap<>();
                field.put("fieldCode", meta.getColumnLabel(i).toLowerCase());
                fields.add(field);
            }
            List<Object> rows = new ArrayList<>();
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.add(rs.getObject(i));
                }
                rows.add(row);
            }
            Map<String, List<Object>> result = new LinkedHashMap<>();
            result.put("fields", fields);
            result.put("rows", rows);
            return result;
        });
    }
}
