/*
 * The custom parameters of app iba (bos_appcustomparam records) that tune the vector
 * repositories.
 */
package kd.macc.iba.helper;

import java.util.Collections;
import java.util.Map;

import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;

public class IBACustomParamHelper {

    /** Rows sent to the vector repository in one call. */
    public static final String VECTOR_BATCH_LIMIT = "vector_batch_limit";

    /** The parameter vector_batch_limit, 100 when it is not set. */
    public static int getVectorBatchLimit() {
        AppCustomParam param = new AppCustomParam(AppMetadataCache.getAppInfo("iba").getId(),
                Collections.singleton(VECTOR_BATCH_LIMIT));
        Map<String, String> map = SystemParamServiceHelper.loadAppCustomParameterFromCache(param);
        String value = map.get(VECTOR_BATCH_LIMIT);
        return StringUtils.isEmpty(value) ? 100 : Integer.parseInt(value.trim());
    }
}
