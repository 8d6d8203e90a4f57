/*
 * Stand-in for the platform's parameter service (kd.bos.servicehelper.parameter.SystemParamServiceHelper):
 * an app's custom parameters are the records of bos_appcustomparam (appid, key, value) in the store.
 * The parameters of an app's parameter form are the records of bos_appparameter (appid, org, key,
 * value as text, type): a record without org holds for every org, one with the asked org wins. A
 * value reads back by its type: decimal as BigDecimal, boolean as Boolean ("true" or "1"), int as
 * Integer, any other as text. Saving writes the values as text and keeps a stored record's type;
 * a new one is decimal, boolean or int when the value is such a Java value, else text.
 */
package kd.bos.servicehelper.parameter;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    /** The values of the asked keys of the app that are set (keys not set are left out). */
    public static Map<String, String> loadAppCustomParameterFromCache(AppCustomParam param) {
        Map<String, String> values = new HashMap<>();
        QFilter filter = new QFilter("appid", "=", String.valueOf(param.getAppId())).and("key", "in", param.getKeys());
        for (DynamicObject row : QueryServiceHelper.query("bos_appcustomparam", "appid,key,value", filter.toArray())) {
            values.put(row.getString("key"), row.getString("value"));
        }
        return values;
    }

    /** The parameters of the app's parameter form for the org, by key (keys not set are left out). */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> values = new HashMap<>();
        Map<String, Object> ofOrg = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_appparameter", "org,key,value,type",
                new QFilter("appid", "=", param.getAppId()).toArray())) {
            long org = row.getLong("org");
            if (org == 0L) {
                values.put(row.getString("key"), typed(row.getString("value"), row.getString("type")));
            } else if (param.getOrgId() != null && org == param.getOrgId()) {
                ofOrg.put(row.getString("key"), typed(row.getString("value"), row.getString("type")));
            }
        }
        values.putAll(ofOrg);
        values.values().removeIf(value -> value == null);
        return values;
    }

    /** The parameter of that key, null when it is not set. */
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return loadAppParameterFromCache(param).get(key);
    }

    /** Stores each value under its key for the app and the org of the request. */
    public static void saveAppParameter(AppParam param, Map<String, Object> values) {
        long org = param.getOrgId() == null ? 0L : param.getOrgId();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            QFilter filter = new QFilter("appid", "=", param.getAppId()).and("key", "=", entry.getKey());
            DynamicObject row = null;
            for (DynamicObject stored : BusinessDataServiceHelper.load("bos_appparameter", "appid,org,key,value,type", filter.toArray())) {
                if (stored.getLong("org.id") == org) {
                    row = stored;
                }
            }
            Object value = entry.getValue();
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject("bos_appparameter");
                row.set("appid", param.getAppId());
                if (org != 0L) {
                    row.set("org", org);
                }
                row.set("key", entry.getKey());
                row.set("type", value instanceof Boolean ? "boolean" : value instanceof BigDecimal || value instanceof Double
                        ? "decimal" : value instanceof Integer ? "int" : "text");
            }
            row.set("value", value == null ? "" : value.toString());
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }

    private static Object typed(String value, String type) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        if ("decimal".equals(type)) {
            return new BigDecimal(value.trim());
        }
        if ("boolean".equals(type)) {
            return "true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim());
        }
        if ("int".equals(type)) {
            return Integer.valueOf(value.trim());
        }
        return value;
    }
}
