/*
 * Validates and prepares a batch update of subtask statuses before the shared task-management flow
 * runs it. checkParam stops at the first rule that fails and returns a failed ParamCheckResult
 * with a localized message, which the base class turns into a client error. beforeExecute runs
 * only after validation passes. It shortens over-long subtask comments in place, on the same
 * SubTaskInfo objects that the executor then receives.
 */
package kd.macc.iba.faf.management.exec.processor.manage;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.iba.faf.management.bo.param.BeforeWrapperParam;
import kd.macc.iba.faf.management.bo.param.request.BatchUpdateTaskParam;
import kd.macc.iba.faf.management.bo.param.request.SubTaskInfo;
import kd.macc.iba.faf.management.bo.result.ParamCheckResult;
import kd.macc.iba.faf.management.enums.SubTaskStatusEnum;
import kd.macc.iba.faf.management.enums.TaskOptTypeEnum;

public class BatchUpdateTaskManagementProcessor extends TaskManagementProcessor<BatchUpdateTaskParam> {

    private static final Log logger = LogFactory.getLog(BatchUpdateTaskManagementProcessor.class);

    public BatchUpdateTaskManagementProcessor() {
        // BATCH_UPDATE makes the base constructor pick the matching executor from the factory.
        super(TaskOptTypeEnum.BATCH_UPDATE);
    }

    @Override
    ParamCheckResult checkParam(BatchUpdateTaskParam updateTaskParam) {
        logger.info(String.format("[BatchUpdateTaskManagementProcessor - checkParam] : %s", updateTaskParam.toString()));
        Long requestId = updateTaskParam.getRequestId();
        // The request ID must be positive, so a null, 0 or negative value is rejected.
        if (requestId == null || requestId <= 0) {
            return ParamCheckResult.of(false, ResManager.loadKDString("任务请求ID不合法。", "BatchUpdateTaskManagementProcessor_0", "macc-faf-business", new Object[0]));
        }

        int subTaskCount = updateTaskParam.getSubTaskCount();
        // The declared total is the upper bound for every subtask index checked below, so it must
        // be at least 1.
        if (subTaskCount < 1) {
            return ParamCheckResult.of(false, ResManager.loadKDString("子任务总数不合法。", "BatchUpdateTaskManagementProcessor_1", "macc-faf-business", new Object[0]));
        }

        List<SubTaskInfo> subTaskInfos = updateTaskParam.getSubTaskInfos();
        if (CollectionUtils.isEmpty(subTaskInfos)) {
            return ParamCheckResult.of(false, ResManager.loadKDString("子任务信息不能为空。", "BatchUpdateTaskManagementProcessor_2", "macc-faf-business", new Object[0]));
        }

        for (SubTaskInfo subTaskInfo : subTaskInfos) {
            String subTaskStatus = subTaskInfo.getSubTaskStatus();
            if (StringUtils.isBlank(subTaskStatus)) {
                return ParamCheckResult.of(false, ResManager.loadKDString("子任务更新状态不能为空。", "BatchUpdateTaskManagementProcessor_3", "macc-faf-business", new Object[0]));
            }
            // The lookup is called only so that it throws on an unknown status code; its exception
            // message is returned as the error text.
            try {
                SubTaskStatusEnum.getEnumByCode(subTaskStatus);
            } catch (Exception e) {
                return ParamCheckResult.of(false, e.getMessage());
            }
            int subTaskIndex = subTaskInfo.getSubTaskIndex();
            // Indices are 1-based and bounded by the declared total: with a count of 5, indices 1
            // to 5 pass and 0 or 6 fail. Duplicate indices are not checked.
            if (subTaskIndex < 1 || subTaskIndex > subTaskCount) {
                return ParamCheckResult.of(false, ResManager.loadKDString("子任务索引不合法。", "BatchUpdateTaskManagementProcessor_4", "macc-faf-business", new Object[0]));
            }
        }

        return ParamCheckResult.of(true, "");
    }

    @Override
    protected void beforeExecute(BeforeWrapperParam<BatchUpdateTaskParam> beforeWrapperParam) {
        BatchUpdateTaskParam batchUpdateTaskParam = beforeWrapperParam.getParam();
        for (SubTaskInfo subTaskInfo : batchUpdateTaskParam.getSubTaskInfos()) {
            String subTaskComment = subTaskInfo.getSubTaskComment();
            // A comment longer than 1024 characters keeps only its first 1024, so a 1500-character
            // comment loses its last 476. The list is non-empty here because checkParam already
            // rejected empty lists.
            if (StringUtils.isNotBlank(subTaskComment) && subTaskComment.length() > 1024) {
                subTaskInfo.setSubTaskComment(subTaskComment.substring(0, 1024));
            }
        }
    }
}
