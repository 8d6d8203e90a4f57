/*
 * Reads a bounded integer setting from the iba app's custom parameters lazily on the first
 * getCount call, falling back to a default.
 */
package kd.macc.iba.faf.bservice.limit;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class LimitCountValidator {

    private final String key;
    private final int max_count;
    private final int min_count;
    private final int defaultCount;
    /**
     * Null until loaded, and it stays null when the stored value is missing or out of range, so
     * getCount repeats the lookup on each call until a valid value appears.
     */
    private Integer count;

    public LimitCountValidator(String key, int max, int min, int defaultCount) {
        this.key = key;
        this.max_count = max;
        this.min_count = min;
        this.defaultCount = defaultCount;
    }

    private void initCount() {
        try {
            this.count = loadCountBy("iba");
        } catch (Exception ex) {
            this.count = defaultCount;
            LogFactory.getLog(LimitCountValidator.class).error("iba.exception", ex);
        }
    }

    private Integer loadCountBy(String appId) {
        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);

        AppCustomParam appCustomParam = new AppCustomParam(appInfo.getId(), Collections.singleton(key));
        Map<String, String> map = SystemParamServiceHelper.loadAppCustomParameterFromCache(appCustomParam);
        String valdstr = map.get(key);
        if (StringUtils.isNotEmpty(valdstr)) {
            int val = Integer.parseInt(valdstr.trim());
            // Bounds are inclusive; e.g. with min 1 and max 100, a stored " 50 " gives 50 and
            // "250" gives null.
            if (min_count <= val && val <= max_count) {
                return val;
            }
        }
        return null;
    }

    public int getCount() {
        if (this.count == null) {
            initCount();
        }
        if (this.count == null) {
            return this.defaultCount;
        }
        return this.count;
    }

}
