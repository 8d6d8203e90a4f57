/*
 * Queries the ai_asstacttype entity for accounting-dimension definitions. It lists measure-style
 * fields with prefixed keys and names, and it resolves which base-data entity a dimension's values
 * come from. Each query opens its DataSet in try-with-resources, so the DataSet is closed even
 * when a lookup returns early.
 */
package kd.macc.iba.faf.datasync;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.helper.BizVoucherHelper;

public class DataSyncBusinessHelper {

    /**
     * Keeps only rows whose datatype is "3" or "5" and whose flexfiled is non-empty. Keys and
     * names both go through BizVoucherHelper prefixing, and a later row with the same prefixed key
     * overwrites the earlier one.
     */
    public static Map<String, String> getAIasstacttypeMeasureFields() {
        Map<String, String> fieldsMap = new HashMap<>(10);
        QFilter qFilter = new QFilter("datatype", "in", new String[]{"3", "5"});
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("iba_sync_query_ai_asstacttype",
                "ai_asstacttype", "flexfiled,name,datatype,valuesource,assistanttype",
                qFilter.toArray(), null)) {
            for (Row row : dataSet) {
                String number = row.getString("flexfiled");
                String name = row.getString("name");
                if (StringUtils.isNotEmpty(number)) {
                    fieldsMap.put(BizVoucherHelper.addPrefix(number), BizVoucherHelper.addNamePrefix(name));
                }
            }
        }
        return fieldsMap;
    }

    /**
     * Reads at most one row. No matching flexfiled yields an empty string, while a row with an
     * unhandled datatype yields null, so callers can receive two different "no entity" results.
     */
    public static String getAIasstacttypeBaseEntiyIdMap(String flexfiled) {
        QFilter qFilter = new QFilter("flexfiled", "=", flexfiled);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("iba_sync_query_ai_asstacttype",
                "ai_asstacttype", "datatype,valuesource",
                qFilter.toArray(), null, 1)) {
            if (!dataSet.hasNext()) {
                return "";
            }
            return getAIasstacttypeBaseEntityId(dataSet.next());
        }
    }

    /**
     * Datatype "1" takes the entity from the row's valuesource, "2" maps to the fixed
     * "bos_assistantdata_detail" entity, and anything else returns null.
     */
    public static String getAIasstacttypeBaseEntityId(Row row) {
        String baseEntityId;
        switch (row.getString("datatype")) {
            case "1":
                baseEntityId = row.getString("valuesource");
                break;
            case "2":
                baseEntityId = "bos_assistantdata_detail";
                break;
            default:
                baseEntityId = null;
                break;
        }
        return baseEntityId;
    }
}
