/*
 * Scheduled entry point for automatic risk scanning. execute first calls validate, which requires
 * the "scanparam" job parameter to be JSON whose "number" is "iba_scanparam". It then parses that
 * JSON again, reads its "id", loads the matching scan parameter records through ScanParamHelper
 * and converts them into RiskScanDTO objects. The whole list goes to a new AutoScanService. Any
 * failed check ends the run with at most a log line.
 */
package kd.macc.iba.rsa.schedule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.util.TypeUtils;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.macc.iba.rsa.helper.ScanParamHelper;
import kd.macc.iba.rsa.model.RiskScanDTO;
import kd.macc.iba.rsa.service.AutoScanService;
import kd.macc.iba.rsa.service.RiskServiceFactory;

/**
 * 定时器风险扫描
 *
 */
public class IBARiskScanTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(IBARiskScanTask.class);

    /**
     * Key in the job parameter map that holds the scan parameter JSON; both execute and validate
     * read it.
     */
    private static final String PARAM_KEY = "scanparam";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info(String.format("[DATA-RSA] IBARiskOverDueTask execute success! map:%s", map));
        // 验证是不是风险扫描方案
        if (!validate(map)) {
            return;
        }

        Map<String, Object> paramMap = JSON.parseObject((String) map.get(PARAM_KEY),
            new TypeReference<Map<String, Object>>() {
            });
        if (paramMap == null) {
            logger.error(String.format(
                "[DATA-RSA] IBARiskOverDueTask parameter is null, requestParam:{%s}, paramKey:{%s}",
                map, PARAM_KEY));
            return;
        }

        // 加载扫描参数配置
        Map<Object, DynamicObject> scanParamMap = ScanParamHelper.get(TypeUtils.castToLong(paramMap.get("id")));

        // Only the values of the loaded map are passed on; its keys play no part in the scan.
        List<RiskScanDTO> riskScanDTOList = RiskScanDTO.batchParseScanParam(scanParamMap.values());

        logger.info(String.format("[DATA-RSA] IBARiskOverDueTask execute riskScanDTOList:%s",
            SerializationUtils.toJsonString(riskScanDTOList)));

        AutoScanService autoScanService = RiskServiceFactory.getAutoScanService();
        autoScanService.execute(riskScanDTOList);
    }

    /**
     * Returns true only when the map holds a non-empty "scanparam" string that parses to a JSON
     * object whose "number" equals "iba_scanparam". A parse failure is logged and treated as
     * false, so malformed parameters never reach execute's own parse; {"number":"other"} also
     * returns false.
     */
    private boolean validate(Map<String, Object> map) {
        if (map == null || map.isEmpty()) {
            return false;
        }
        String scanParam = (String) map.get(PARAM_KEY);
        if (StringUtils.isEmpty(scanParam)) {
            return false;
        }

        Map<String, Object> resultMap;
        try {
            resultMap = JSON.parseObject(scanParam,
                new TypeReference<Map<String, Object>>() {
                });
        } catch (Exception e) {
            logger.error("[DATA-RSA] IBARiskScanTask Json parse error!", e);
            return false;
        }

        if (resultMap == null) {
            return false;
        }

        String number = (String) resultMap.get("number");
        if (StringUtils.isEmpty(number) || !"iba_scanparam".equals(number)) {
            return false;
        }
        return true;
    }
}
