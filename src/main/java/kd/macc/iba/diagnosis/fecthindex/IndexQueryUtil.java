/*
 * The index query settings of an org, from app iba's parameters for that org: which value a query
 * reads (realnum: 1 the actual value of a listed company, 2 the fetched index value; 2 when not set)
 * and the org's industry (parameter industry, an iba_sywg_industry id), with its number and name.
 */
package kd.macc.iba.diagnosis.fecthindex;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class IndexQueryUtil {

    private IndexQueryUtil() {
    }

    public static Map<String, String> indexConfigQuery(Long orgId) {
        AppParam param = new AppParam(AppMetadataCache.getAppInfo("iba").getId(), orgId);
        Map<String, Object> params = SystemParamServiceHelper.loadAppParameterFromCache(param);
        Map<String, String> config = new HashMap<>(8);
        Object realnum = params.get("realnum");
        config.put("realnum", realnum == null ? "2" : realnum.toString());
        Object industry = params.get("industry");
        if (industry != null && !industry.toString().trim().isEmpty()) {
            DynamicObject industryDy = QueryServiceHelper.queryOne("iba_sywg_industry", "id,number,name",
                    new QFilter("id", "=", Long.parseLong(industry.toString().trim())).toArray());
            if (industryDy != null) {
                config.put("industryId", industryDy.getString("id"));
                config.put("industryNumber", industryDy.getString("number"));
                config.put("industryName", industryDy.getString("name"));
            }
        }
        return config;
    }
}
