/*
 * Runs automatic risk scans. The list overload filters scan requests through three RiskCheckHelper
 * checks and passes each one that passes to the single-request overload. That overload gathers
 * risk items, builds calculation DTOs and submits them to a thread pool as one
 * RSALazyCalculateTask. No state is kept between calls.
 */
package kd.macc.iba.rsa.service;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.iba.rsa.helper.RiskCheckHelper;
import kd.macc.iba.rsa.model.RiskCalculateDTO;
import kd.macc.iba.rsa.model.RiskScanDTO;
import kd.macc.iba.rsa.task.RSALazyCalculateTask;

/**
 * 自动扫描服务
 */
public class AutoScanService implements IScanService<RiskScanDTO> {

    @Override
    public void execute(RiskScanDTO riskScanDTO) {
        // Stays null unless the scan object is "1". In that case it maps each selected risk id to
        // the ids in its riskitem multi-select field, so risk 10 with items 7 and 8 gives {10=[7,
        // 8]}.
        Map<Long, List<Long>> riskMap = null;
        // 风险模型
        if ("1".equals(riskScanDTO.getScanObjectStr())) {
            // 获取风险模型中包含的风险项目
            Map<Object,DynamicObject> riskDynMap = BusinessDataServiceHelper.loadFromCache("iba_risk", "id, riskitem",
                new QFilter[]{new QFilter("id", "in", riskScanDTO.getRiskIdSet())});
            riskMap = riskDynMap.values().stream().collect(Collectors.toMap(
                risk -> risk.getLong("id"),
                risk -> ((MulBasedataDynamicObjectCollection) risk.get("riskitem"))
                    .stream()
                    .map(item -> item.getLong("fbasedataid_id"))
                    .collect(Collectors.toList())));
        }
        List<RiskCalculateDTO> riskCalculateDTOS = RiskCheckHelper.buildCalculateDTOs(riskScanDTO.getRiskItemIdSet().toArray(new Long[0]),
            riskScanDTO.getScanOrgIdSet().toArray(), riskScanDTO.getAccountPeriodId(), riskScanDTO.getAnalysisPeriodId(), riskMap);
        // Nothing is submitted when no DTOs result. Otherwise one task, named uniquely with a
        // short uuid, carries all of them.
        if (!riskCalculateDTOS.isEmpty()) {
            RSALazyCalculateTask task = new RSALazyCalculateTask("autoRiskCheck" + Uuid8.generateShortUuid(), riskCalculateDTOS, 2);
            ThreadPools.executeOnce("AutoScanService", task);
        }
    }

    /**
     * Requests are handled independently in list order. One that fails the available-item,
     * period-match or permission check is skipped without logging, and the rest still run.
     */
    public void execute(List<RiskScanDTO> riskScanDTOList) {
        for (RiskScanDTO riskScanDTO : riskScanDTOList) {
            // 组织是否有可用的风险项目
            if (RiskCheckHelper.checkAvailableRiskItem(riskScanDTO.getScanOrgIdSet()).isEmpty()) {
                continue;
            }
            // 分析周期是否与分析对象一致 分析对象是模型风险项目是否匹配
            if (!RiskCheckHelper.checkPeriodMatch(riskScanDTO.getScanObjectStr(), riskScanDTO.getPeriodTypeStr(),
                riskScanDTO.getRiskItemIdSet(), riskScanDTO.getRiskIdSet())) {
                continue;
            }
            // 操作人是否有扫描对象所有组织的风险项目权限
            if (!RiskCheckHelper.checkOrgFasPermission(riskScanDTO)) {
                continue;
            }
            execute(riskScanDTO);
        }
    }
}
