/*
 * The app's settings that the analysis reads: message channels, and the parameters of app iba's
 * parameter form for the request's org (similarity thresholds of the index search, display
 * precision).
 */
package kd.macc.iba.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SystemParamHelper {

    /** The message channels that are enabled (bos_msg_channel records with enable "1"), by number. */
    public static List<DynamicObject> getEnableMsgChannelList() {
        return QueryServiceHelper.query("bos_msg_channel", "id, number, name",
                new QFilter("enable", "=", "1").toArray(), "number");
    }

    /** The lowest similarity of an index search hit (parameter indexsimvalue), 0.5 when it is not set. */
    public static float getIndexSimValue() {
        return decimalParam("indexsimvalue", "0.5").floatValue();
    }

    /** The similarity from which a hit is taken without asking (parameter matchsimvalue), 0.95 when it is not set. */
    public static float getMatchSimValue() {
        return decimalParam("matchsimvalue", "0.95").floatValue();
    }

    /** The decimal places an index value is shown with (parameter decimalpoint), 2 when it is not set. */
    public static int getIndexDisplayPrecision() {
        Object value = appParams().get("decimalpoint");
        return value == null ? 2 : Integer.parseInt(value.toString().trim());
    }

    private static BigDecimal decimalParam(String key, String defaultValue) {
        Object value = appParams().get(key);
        return value == null ? new BigDecimal(defaultValue) : new BigDecimal(value.toString().trim());
    }

    private static Map<String, Object> appParams() {
        AppParam param = new AppParam(AppMetadataCache.getAppInfo("iba").getId(), RequestContext.get().getOrgId());
        return SystemParamServiceHelper.loadAppParameterFromCache(param);
    }
}
