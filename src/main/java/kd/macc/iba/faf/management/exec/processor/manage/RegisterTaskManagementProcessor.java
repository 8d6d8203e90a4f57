/*
 * Handles registration of a new task in two stages. checkParam requires nine fields in a fixed
 * order and stops at the first one that fails. beforeExecute then looks for existing tasks with
 * the same analysis model, org/period combinations and business key. A to-do or processing task
 * always blocks registration with CLIENT_ERROR_401. A succeeded task blocks it with TO_CONFIRM
 * unless the force flag is set, so the caller can resend with force after the user confirms.
 * Cancellation travels back to the base manage method through the BeforeWrapperParam, and manage
 * then skips the executor.
 */
package kd.macc.iba.faf.management.exec.processor.manage;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.iba.faf.management.bo.param.BeforeWrapperParam;
import kd.macc.iba.faf.management.bo.param.request.OrgPeriodCombBO;
import kd.macc.iba.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.iba.faf.management.bo.param.request.RegisterTaskParam;
import kd.macc.iba.faf.management.bo.result.ParamCheckResult;
import kd.macc.iba.faf.management.enums.TaskOptTypeEnum;
import kd.macc.iba.faf.management.enums.TaskResultCodeEnum;
import kd.macc.iba.faf.management.enums.TaskStatusEnum;
import kd.macc.iba.faf.management.enums.TaskTypeEnum;
import kd.macc.iba.faf.management.factory.TaskParamFactory;
import kd.macc.iba.faf.management.helper.TaskManagementDataHelper;

/**
 * @description: 注册任务请求处理器
 */
public class RegisterTaskManagementProcessor extends TaskManagementProcessor<RegisterTaskParam> {

    private static final Log logger = LogFactory.getLog(RegisterTaskManagementProcessor.class);

    public RegisterTaskManagementProcessor() {
        // REGISTER makes the base constructor pick the registration executor.
        super(TaskOptTypeEnum.REGISTER);
    }

    @Override
    ParamCheckResult checkParam(RegisterTaskParam registerTaskParam) {
        logger.info(String.format("[RegisterTaskManagementProcessor - checkParam - 取数任务注册请求参数] registerTaskParam : %s", registerTaskParam.toString()));
        //01 云ID
        String cloudId = registerTaskParam.getCloudId();
        if (StringUtils.isBlank(cloudId)) {
            return ParamCheckResult.of(false, ResManager.loadKDString("“云ID”不能为空。", "RegisterTaskManagementProcessor_0", "macc-faf-business", new Object[0]));
        }
        //02 应用ID
        String appId = registerTaskParam.getAppId();
        if (StringUtils.isBlank(appId)) {
            return ParamCheckResult.of(false, ResManager.loadKDString("appId不能为空。", "RegisterTaskManagementProcessor_1", "macc-faf-business", new Object[0]));
        }
        //03 任务类型
        String taskType = registerTaskParam.getTaskType();
        if (StringUtils.isBlank(taskType)) {
            return ParamCheckResult.of(false, ResManager.loadKDString("任务类型不能为空。", "RegisterTaskManagementProcessor_2", "macc-faf-business", new Object[0]));
        }
        try {
            // The lookup result is discarded; only a thrown exception matters, and its message
            // becomes the error text.
            TaskTypeEnum.getEnumByCode(taskType);
        } catch (Exception e) {
            return ParamCheckResult.of(false, e.getMessage());
        }
        //04 分析模型ID
        Long anaModelId = registerTaskParam.getAnaModelId();
        // The model, request and creator IDs below must all be positive, so null, 0 or negative
        // values fail.
        if (anaModelId == null || anaModelId <= 0) {
            return ParamCheckResult.of(false, ResManager.loadKDString("分析模型id不合法。", "RegisterTaskManagementProcessor_3", "macc-faf-business", new Object[0]));
        }
        //05 请求ID
        Long requestId = registerTaskParam.getRequestId();
        if (requestId == null || requestId <= 0) {
            return ParamCheckResult.of(false, ResManager.loadKDString("请求id不合法。", "RegisterTaskManagementProcessor_4", "macc-faf-business", new Object[0]));
        }
        //06 创建人ID
        Long creatorId = registerTaskParam.getCreatorId();
        if (creatorId == null || creatorId <= 0) {
            return ParamCheckResult.of(false, ResManager.loadKDString("创建人id不合法。", "RegisterTaskManagementProcessor_5", "macc-faf-business", new Object[0]));
        }
        //07 组织/期间
        List<OrgPeriodCombBO> orgPeriodIds = registerTaskParam.getOrgPeriodIds();
        // Only emptiness of the org/period list is checked; its individual entries are not
        // inspected here.
        if (CollectionUtils.isEmpty(orgPeriodIds)) {
            return ParamCheckResult.of(false, ResManager.loadKDString("“组织”和“期间”须至少一个不为空。", "RegisterTaskManagementProcessor_6", "macc-faf-business", new Object[0]));
        }
        //08 业务key
        String businessKey = registerTaskParam.getBusinessKey();
        if (StringUtils.isBlank(businessKey)) {
            return ParamCheckResult.of(false, ResManager.loadKDString("业务Key参数值不能为空。", "RegisterTaskManagementProcessor_12", "macc-faf-business", new Object[0]));
        }
        //09 任务执行类型
        String taskExecType = registerTaskParam.getTaskExecType();
        // The execution type is only required to be non-blank; its value is not matched against
        // any enum here.
        if (StringUtils.isBlank(taskExecType)) {
            return ParamCheckResult.of(false, ResManager.loadKDString("请按要求填写任务执行类型参数值。", "RegisterTaskManagementProcessor_8", "macc-faf-business", new Object[0]));
        }
        return ParamCheckResult.of(true, "");
    }

    @Override
    protected void beforeExecute(BeforeWrapperParam<RegisterTaskParam> beforeWrapperParam) {
        RegisterTaskParam registerTaskParam = beforeWrapperParam.getParam();
        //校验是否可执行，不可执行的  返回不可执行
        //判断待执行或执行中
        DynamicObject[] waitingTaskDys = getExistTaskByStatuses(registerTaskParam, TaskStatusEnum.TODO.getCode(), TaskStatusEnum.PROCESSING.getCode());
        if (!ArrayUtils.isEmpty(waitingTaskDys)) {
            // The task type and the period shown in the message are taken from the first returned
            // row only. If rows span several periods, only the first period's name appears.
            TaskTypeEnum taskTypeEnum = TaskTypeEnum.getEnumByCode(waitingTaskDys[0].getString("tasktype"));
            // A Set removes duplicate org names, but Collectors.toSet gives no ordering guarantee,
            // so the listed order may vary.
            Set<String> orgNames = Arrays.stream(waitingTaskDys).map(dy -> dy.getDynamicObject("org").getString("name")).collect(Collectors.toSet());
            // More than 10 distinct names are shortened to the first 10 plus the total count. With
            // 12 orgs, the message lists 10 names and states 12; with 10 or fewer, all names are
            // joined.
            String orgNameStr = orgNames.size() > 10
                    ? String.format(ResManager.loadKDString("%1$s等%2$s个组织", "RegisterTaskManagementProcessor_11", "macc-faf-business", new Object[0]), orgNames.stream().limit(10).collect(Collectors.joining("、")), orgNames.size())
                    :String.join("、", orgNames);
            // Setting cancel makes manage skip the executor and return this code and message
            // instead.
            beforeWrapperParam.setCancel(true);
            beforeWrapperParam.setErrorCode(TaskResultCodeEnum.CLIENT_ERROR_401.getCode());
            beforeWrapperParam.setCancelMessage(String.format(ResManager.loadKDString("所选组织在该期间已有待执行或执行中的任务，请重新选择组织。（组织：%1$s；期间：%2$s；任务类型：%3$s）"
                            , "RegisterTaskManagementProcessor_9", "macc-faf-business", new Object[0])
                    , orgNameStr, waitingTaskDys[0].getDynamicObject("period").getString("name"), taskTypeEnum.getText()));
            // Returning here keeps the succeeded-task check from overwriting the 401 code and
            // message.
            return;
        }


        //判断是否强制运行 true 兜底，不再判断同时运行的已完成的任务
        boolean force = registerTaskParam.isForce();
        // When force is true, the succeeded-task query is skipped entirely and registration goes
        // ahead.
        if (!force) {
            DynamicObject[] succeedTaskDys = getExistTaskByStatuses(registerTaskParam, TaskStatusEnum.SUCCEED.getCode());
            if (!ArrayUtils.isEmpty(succeedTaskDys)) {
                TaskTypeEnum taskTypeEnum = TaskTypeEnum.getEnumByCode(succeedTaskDys[0].getString("tasktype"));
                Set<String> orgNames = Arrays.stream(succeedTaskDys).map(dy -> dy.getDynamicObject("org").getString("name")).collect(Collectors.toSet());
                String orgNameStr = orgNames.size() > 10
                        ? String.format(ResManager.loadKDString("%1$s等%2$s个组织", "RegisterTaskManagementProcessor_11", "macc-faf-business", new Object[0]), orgNames.stream().limit(10).collect(Collectors.joining("、")), orgNames.size())
                        :String.join("、", orgNames);
                beforeWrapperParam.setCancel(true);
                // TO_CONFIRM, not 401, marks this as a case the caller may override by resending
                // with force set.
                beforeWrapperParam.setErrorCode(TaskResultCodeEnum.TO_CONFIRM.getCode());
                beforeWrapperParam.setCancelMessage(String.format(ResManager.loadKDString("所选组织（%1$s）在此期间（%2$s）已执行过该任务（%3$s），请确认是否继续执行。"
                                , "RegisterTaskManagementProcessor_10", "macc-faf-business", new Object[0])
                        , orgNameStr, succeedTaskDys[0].getDynamicObject("period").getString("name"), taskTypeEnum.getText()));
            }
        }
    }

    /**
     * Builds a query parameter from the factory and copies into it the model ID, the org/period
     * list and the business key from the registration, plus the given statuses. The request ID and
     * task IDs stay unset. TaskManagementDataHelper loads the matching rows. The model ID alone is
     * enough to satisfy the query validation rules.
     */
    protected DynamicObject[] getExistTaskByStatuses(RegisterTaskParam registerTaskParam, String ... taskStatuses) {
        QueryTaskParam queryTaskParam = (QueryTaskParam) TaskParamFactory.get(TaskOptTypeEnum.QUERY, null);
        queryTaskParam.setModelId(registerTaskParam.getAnaModelId());
        queryTaskParam.setOrgPeriodIds(registerTaskParam.getOrgPeriodIds());
        // The varargs become a list: the active-task check passes two statuses, and the
        // succeeded-task check passes one.
        queryTaskParam.setTaskStatuses(Stream.of(taskStatuses).collect(Collectors.toList()));
        queryTaskParam.setBusinessKey(registerTaskParam.getBusinessKey());
        return TaskManagementDataHelper.loadDysByParam(queryTaskParam);
    }

    @Override
    protected boolean isTriggerDistribute(RegisterTaskParam param) {
        // Same as the base default: a successful registration never triggers task distribution.
        return false;
    }
}
