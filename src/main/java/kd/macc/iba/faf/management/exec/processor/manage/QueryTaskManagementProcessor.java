/*
 * Accepts a task query only when at least one filter is present. The six filters are tested in a
 * fixed order, and the first one found returns valid at once, so later filters are not inspected.
 * No beforeExecute hook is overridden, and distribution is never triggered, so a valid query goes
 * straight to the executor.
 */
package kd.macc.iba.faf.management.exec.processor.manage;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.iba.faf.management.bo.param.request.OrgPeriodCombBO;
import kd.macc.iba.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.iba.faf.management.bo.result.ParamCheckResult;
import kd.macc.iba.faf.management.enums.TaskOptTypeEnum;

public class QueryTaskManagementProcessor extends TaskManagementProcessor<QueryTaskParam> {

    public QueryTaskManagementProcessor() {
        super(TaskOptTypeEnum.QUERY);
    }

    @Override
    ParamCheckResult checkParam(QueryTaskParam queryTaskParam) {
        //01 请求ID
        Long requestId = queryTaskParam.getRequestId();
        // A request ID of 0 or less counts as absent and falls through to the next filter.
        if (requestId != null && requestId > 0) {
            return ParamCheckResult.of(true, "");
        }
        //02 模型ID
        Long modelId = queryTaskParam.getModelId();
        if (modelId != null && modelId > 0) {
            return ParamCheckResult.of(true, "");
        }
        //03 任务ID
        List<Long> taskIds = queryTaskParam.getTaskIds();
        if (!CollectionUtils.isEmpty(taskIds)) {
            return ParamCheckResult.of(true, "");
        }
        //04 组织+期间
        List<OrgPeriodCombBO> orgPeriodIds = queryTaskParam.getOrgPeriodIds();
        if (!CollectionUtils.isEmpty(orgPeriodIds)) {
            return ParamCheckResult.of(true, "");
        }
        //05 任务状态
        List<String> taskStatuses = queryTaskParam.getTaskStatuses();
        // For example, a query with only a non-empty status list fails steps 01 to 04 and passes
        // here.
        if (!CollectionUtils.isEmpty(taskStatuses)) {
            return ParamCheckResult.of(true, "");
        }
        //06 业务Key
        String businessKey = queryTaskParam.getBusinessKey();
        if (StringUtils.isNotBlank(businessKey)) {
            return ParamCheckResult.of(true, "");
        }
        // Reached only when all six filters are null, non-positive, empty or blank.
        return ParamCheckResult.of(false, ResManager.loadKDString("查询请求参数不能全部为空。", "QueryTaskManagementProcessor_0", "macc-faf-business", new Object[0]));
    }
}
