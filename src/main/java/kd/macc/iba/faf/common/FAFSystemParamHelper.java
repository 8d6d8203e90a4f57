/*
 * Reads the application parameter that switches index calculation between the AlgoX and Algo
 * operators.
 */
package kd.macc.iba.faf.common;

import java.util.Collections;
import java.util.Map;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 应用参数
 */
public class FAFSystemParamHelper {

    /**
     * 指标计算是否使用 AlgoX 算子的参数
     */
    public static final String FAS_INDEX_ALGOX = "fas_index_algox";

    /**
     * 指标计算是否使用 AlgoX 算子：参数值为 true 时使用，否则使用 Algo
     */
    public static boolean useAlgoX() {
        AppInfo appInfo = AppMetadataCache.getAppInfo("iba");
        // Requests only this one key from the "iba" application's custom parameters, served from
        // the parameter cache.
        AppCustomParam appCustomParam = new AppCustomParam(appInfo.getId(), Collections.singleton(FAS_INDEX_ALGOX));
        Map<String, String> map = SystemParamServiceHelper.loadAppCustomParameterFromCache(appCustomParam);
        // parseBoolean ignores case and maps a missing key (null) or any other text to false, so
        // Algo is the default.
        return Boolean.parseBoolean(map.get(FAS_INDEX_ALGOX));
    }
}
