/*
 * Stand-in for the platform's parameter service (kd.bos.servicehelper.parameter.SystemParamServiceHelper):
 * an app's custom parameters are the records of bos_appcustomparam (appid, key, value) in the store.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppCustomParam;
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
}
