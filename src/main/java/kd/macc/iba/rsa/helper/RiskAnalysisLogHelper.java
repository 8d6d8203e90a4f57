/*
 * Writes one iba_riskanalysislog record for a risk. It copies the analysis fields of one
 * analysis-table entry row (the "a_" fields) onto the log's fields and links the record to the
 * risk by its id. The record is saved at once.
 */
package kd.macc.iba.rsa.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @ClassName RiskAnalysisLogHelper
 * @Description 风险分析日志帮助类
 */
public class RiskAnalysisLogHelper {

    private static final Log logger = LogFactory.getLog(RiskAnalysisLogHelper.class);

    /**
     * Only the static save method is offered, so instances are not created.
     */
    private RiskAnalysisLogHelper(){

    }

    /**
     * 保存风险分析日志
     *
     * @param riskId 风险id
     * @param entryDy 分析表分录 动态对象
     */
    public static void save(Long riskId, DynamicObject entryDy) {
        // A null entry means there is nothing to record, so the method returns without creating or
        // saving anything.
        if (entryDy == null) {
            return;
        }
        DynamicObject logDy = BusinessDataServiceHelper.newDynamicObject("iba_riskanalysislog");

        // 风险主表id
        logDy.set("risk", riskId);

        // 分析标识(名称)
        logDy.set("name", entryDy.get("a_name"));

        // 评估编号
        logDy.set("evalno", entryDy.get("a_evalbillno"));

        // SOE评分值
        logDy.set("occscore", entryDy.get("a_occscore"));

        // SOE评分说明
        logDy.set("occdesc", entryDy.get("a_occdesc"));

        // IOE评分值
        logDy.set("resultscore", entryDy.get("a_resultscore"));

        // IOE评分说明
        logDy.set("resultdesc", entryDy.get("a_resultdesc"));

        // SOE及IOE综合评估结果
        logDy.set("level", entryDy.get("a_level"));

        // SOE及IOE综合评估结果说明
        logDy.set("leveldesc", entryDy.get("a_leveldesc"));

        // SOE及IOE综合评估结果评分值
        logDy.set("score", entryDy.get("a_score"));

        // Each call saves its own record, so calling save twice for the same entry creates two log
        // rows.
        SaveServiceHelper.save(new DynamicObject[]{logDy});

        logger.error("[DATA-RSA] RiskAnalysisLogHelper save success!");
    }
}
