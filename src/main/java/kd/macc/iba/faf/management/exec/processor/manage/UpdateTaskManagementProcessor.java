/*
 * Validates and prepares a request that updates sub-task status, index and comment for a fetch
 * task. checkParam stops at the first rule the request breaks and returns a ParamCheckResult with
 * the reason, or success with an empty message. beforeExecute then trims over-long sub-task
 * comments in place on the same param objects. The processor is bound to TaskOptTypeEnum.UPDATE,
 * and TaskManagementProcessorFactory maps UPDATE to this class.
 */
package kd.macc.iba.faf.management.exec.processor.manage;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.iba.faf.management.bo.param.BeforeWrapperParam;
import kd.macc.iba.faf.management.bo.param.request.SubTaskInfo;
import kd.macc.iba.faf.management.bo.param.request.UpdateTaskParam;
import kd.macc.iba.faf.management.bo.result.ParamCheckResult;
import kd.macc.iba.faf.management.enums.SubTaskStatusEnum;
import kd.macc.iba.faf.management.enums.TaskOptTypeEnum;

/**
 * @desc 取数任务管理 - 工具接口调用 - 取数任务处理 - 更新子任务信息
 */
public class UpdateTaskManagementProcessor extends TaskManagementProcessor<UpdateTaskParam> {
    private static final Log logger = LogFactory.getLog(UpdateTaskManagementProcessor.class);

    /**
     * The no-argument constructor lets the factory build this class reflectively, and it fixes the
     * operation type to UPDATE.
     */
    public UpdateTaskManagementProcessor() {
        super(TaskOptTypeEnum.UPDATE);
    }

    /**
     * @desc 检查并校验请求参数
     * @param param 请求参数
     * @return ParamCheckResult 检查校验结果
     */
    @Override
    ParamCheckResult checkParam(UpdateTaskParam param) {
        logger.info(String.format("[UpdateTaskManagementProcessor - checkParam - 取数任务更新请求参数] registerTaskParam : %s", param.toString()));

        Long taskId = param.getTaskId();
        Long requestId = param.getRequestId();
        Long orgId = param.getOrgId();
        Long periodId = param.getPeriodId();
        // The task is identified either by a positive taskId alone or by a positive requestId,
        // orgId and periodId together, and an error is returned only when both ways fail. The
        // message names the first bad field in that order: a null taskId with requestId 7, orgId 0
        // and periodId 3 gives the organisation-ID error.
        if ((taskId == null || taskId < 1) && (requestId == null || requestId < 1 || orgId == null || orgId < 1 || periodId == null || periodId < 1)) {
            if(requestId == null || requestId < 1) {
                return ParamCheckResult.of(false, ResManager.loadKDString("任务请求ID不合法。", "UpdateTaskManagementProcessor_3", "macc-faf-business", new Object[0]));
            }
            else if(orgId == null || orgId < 1){
                return ParamCheckResult.of(false, ResManager.loadKDString("组织ID不合法。", "UpdateTaskManagementProcessor_4", "macc-faf-business", new Object[0]));
            }
            else{
                return ParamCheckResult.of(false, ResManager.loadKDString("期间ID不合法。", "UpdateTaskManagementProcessor_5", "macc-faf-business", new Object[0]));
            }
        }
        // subTaskCount is the upper bound for every sub-task index checked below, so it must be at
        // least 1.
        int subTaskCount = param.getSubTaskCount();
        if (subTaskCount < 1) {
            return ParamCheckResult.of(false, ResManager.loadKDString("子任务总数不合法。", "UpdateTaskManagementProcessor_0", "macc-faf-business", new Object[0]));
        }

        List<SubTaskInfo> subTaskInfos = param.getSubTaskInfos();
        if (CollectionUtils.isEmpty(subTaskInfos)) {
            return ParamCheckResult.of(false, ResManager.loadKDString("子任务信息不能为空。", "UpdateTaskManagementProcessor_8", "macc-faf-business", new Object[0]));
        }

        // Entries are checked in list order and the loop returns at the first bad one, so later
        // entries are not examined.
        for (SubTaskInfo subTaskInfo : subTaskInfos) {
            String subTaskStatus = subTaskInfo.getSubTaskStatus();
            if (StringUtils.isBlank(subTaskStatus)) {
                return ParamCheckResult.of(false, ResManager.loadKDString("子任务更新状态不能为空。", "UpdateTaskManagementProcessor_1", "macc-faf-business", new Object[0]));
            }
            // The resolved enum is discarded because this call is only a check, and the message of
            // any exception from getEnumByCode becomes the failure reason.
            try {
                SubTaskStatusEnum.getEnumByCode(subTaskStatus);
            } catch (Exception exception) {
                return ParamCheckResult.of(false, exception.getMessage());
            }

            // Indexes are 1-based and capped by subTaskCount: with a count of 3, only 1, 2 and 3
            // pass, while 0 or 4 fail.
            int subTaskIndex = subTaskInfo.getSubTaskIndex();
            if(subTaskIndex < 1 || subTaskIndex > subTaskCount){
                return ParamCheckResult.of(false, ResManager.loadKDString("子任务索引不合法。", "UpdateTaskManagementProcessor_2", "macc-faf-business", new Object[0]));
            }
        }
        return ParamCheckResult.of(true, "");
    }

    @Override
    protected boolean isTriggerDistribute(UpdateTaskParam param) {
        return false;
    }

    /**
     * @desc 执行前处理：截断超长的子任务说明
     * @param beforeWrapperParam 请求参数
     */
    @Override
    protected void beforeExecute(BeforeWrapperParam<UpdateTaskParam> beforeWrapperParam) {
        UpdateTaskParam updateTaskParam = beforeWrapperParam.getParam();

        List<SubTaskInfo> subTaskInfos = updateTaskParam.getSubTaskInfos();
        for (SubTaskInfo subTaskInfo : subTaskInfos) {
            String subTaskComment = subTaskInfo.getSubTaskComment();
            // A comment longer than 1024 characters keeps only its first 1024, so a 1500-character
            // comment becomes 1024. The setter writes back to the same SubTaskInfo, so later steps
            // see the trimmed text.
            if (StringUtils.isNotBlank(subTaskComment) && subTaskComment.length() > 1024) {
                subTaskInfo.setSubTaskComment(subTaskComment.substring(0, 1024));
            }
        }
    }
}
