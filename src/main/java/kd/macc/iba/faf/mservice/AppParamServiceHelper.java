/*
 * Reads app-level settings of the iba app from the cached custom parameters.
 */
package kd.macc.iba.faf.mservice;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 应用参数
 */
public class AppParamServiceHelper {

    private static final Log logger = LogFactory.getLog(AppParamServiceHelper.class);

    /**
     * 一次取数最多可选的组织数：应用参数 syncdataorgsize，未设置或不是整数时为 50
     */
    public static int getSyncDataOrgSize() {
        // Any failure is logged and falls back to 50: no app, a lookup error, or text that is not
        // an integer such as "abc". A blank value falls back without logging, while 0 or a
        // negative number passes through unchanged.
        try {
            AppInfo appInfo = AppMetadataCache.getAppInfo("iba");
            AppCustomParam appCustomParam = new AppCustomParam(appInfo.getId(), Collections.singleton("syncdataorgsize"));
            Map<String, String> map = SystemParamServiceHelper.loadAppCustomParameterFromCache(appCustomParam);
            String value = map.get("syncdataorgsize");
            if (StringUtils.isNotBlank(value)) {
                // Surrounding spaces are trimmed first, so " 80 " gives 80.
                return Integer.parseInt(value.trim());
            }
        } catch (Exception ex) {
            logger.error("faf.exception.getSyncDataOrgSize", ex);
        }
        return 50;
    }
}
