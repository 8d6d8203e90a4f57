/*
 * Template for every task-management request. process validates the request through the subclass
 * checkParam, then manage runs the optional beforeExecute hook and the operation's executor. On
 * success, process can trigger task distribution. Each subclass fixes its operation type in its
 * constructor, which selects the executor once per instance. manage turns exceptions and
 * cancellations into result codes, so a caller reads CLIENT_ERROR, SERVER_ERROR or the hook's own
 * code from the result.
 */
package kd.macc.iba.faf.management.exec.processor.manage;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.faf.management.bo.param.BeforeWrapperParam;
import kd.macc.iba.faf.management.bo.param.request.TaskParam;
import kd.macc.iba.faf.management.bo.result.ParamCheckResult;
import kd.macc.iba.faf.management.bo.result.TaskManagementResult;
import kd.macc.iba.faf.management.enums.TaskOptTypeEnum;
import kd.macc.iba.faf.management.enums.TaskResultCodeEnum;
import kd.macc.iba.faf.management.exception.TaskExecuteException;
import kd.macc.iba.faf.management.exec.executor.TaskManagementExecutor;
import kd.macc.iba.faf.management.exec.processor.Processor;
import kd.macc.iba.faf.management.factory.TaskManagementExecutorFactory;
import kd.macc.iba.faf.management.helper.TaskDistributor;

/**
 * @description: 任务管理请求处理
 */
public abstract class TaskManagementProcessor<P extends TaskParam> implements Processor<P> {

    private static final Log logger = LogFactory.getLog(TaskManagementProcessor.class);

    /**
     * Set once by the subclass constructor; it decides which executor the factory returns.
     */
    protected final TaskOptTypeEnum taskOptTypeEnum;
    /**
     * Resolved at construction and reused for every request handled by this instance.
     */
    protected TaskManagementExecutor<P> taskManagementExecutor;

    public TaskManagementProcessor(TaskOptTypeEnum taskOptTypeEnum) {
        this.taskOptTypeEnum = taskOptTypeEnum;
        taskManagementExecutor = TaskManagementExecutorFactory.get(this.taskOptTypeEnum);
    }

    @Override
    public TaskManagementResult process(P requestData) {
        ParamCheckResult checkResult = checkParam(requestData);
        if (!checkResult.isValid()) {
            // Invalid parameters return a client error here, so neither the hook nor the executor
            // runs.
            return TaskManagementResult.of(TaskResultCodeEnum.CLIENT_ERROR.getCode(), checkResult.getErrorMessage());
        }
        TaskManagementResult resp = manage(requestData);

        // Any code other than SUCCESS, including a hook's cancel code, returns at once without
        // distribution.
        if (TaskResultCodeEnum.SUCCESS != TaskResultCodeEnum.getEnumByCode(resp.getCode())) {
            return resp;
        }

        // Subclasses opt in by overriding isTriggerDistribute; the distributor runs only after a
        // successful operation.
        if (isTriggerDistribute(requestData)) {
            TaskDistributor.getInstance().triggerTaskDistribute();
        }

        return resp;
    }

    abstract ParamCheckResult checkParam(P requestData);


    /**
     * 任务管理操作
     * 1、执行前
     * 2、执行中（操作任务）
     */
    private TaskManagementResult manage(P taskParam) {
        // The wrapper starts uncancelled with an empty code and message. The hook may set these
        // fields and may also change the parameter the executor receives.
        BeforeWrapperParam<P> beforeWrapperParam = BeforeWrapperParam.of(taskParam, false, "", "");
        beforeExecute(beforeWrapperParam);

        // The code starts empty, and every branch below sets it.
        TaskManagementResult taskManagementResult = TaskManagementResult.of("", "");
        if (!beforeWrapperParam.isCancel()) {
            try {
                // The data is set before the success code, so if execute throws, the code ends up
                // as an error and the data is left unset.
                taskManagementResult.setData(taskManagementExecutor.execute(taskParam));
                taskManagementResult.setCode(TaskResultCodeEnum.SUCCESS.getCode());
            } catch (TaskExecuteException taskExecuteException) {
                // The cause's message is preferred over the wrapper's own message; if that message
                // is null, the error message is null too.
                String errorMessage = taskExecuteException.getCause() != null ? taskExecuteException.getCause().getMessage() : taskExecuteException.getMessage();
                taskManagementResult.setCode(TaskResultCodeEnum.CLIENT_ERROR.getCode());
                taskManagementResult.setErrorMessage(errorMessage);
                logger.error("[TaskManagementProcessor - manage] 任务执行异常", taskExecuteException);
            } catch (Exception exception) {
                String errorMessage = exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage();
                taskManagementResult.setCode(TaskResultCodeEnum.SERVER_ERROR.getCode());
                taskManagementResult.setErrorMessage(errorMessage);
                logger.error("[TaskManagementProcessor - manage] 系统异常", exception);
            }
        } else {
            // A cancelled request returns the hook's own code and message, for example 401 or
            // TO_CONFIRM from registration.
            taskManagementResult.setCode(beforeWrapperParam.getErrorCode());
            taskManagementResult.setErrorMessage(beforeWrapperParam.getCancelMessage());
        }
        return taskManagementResult;
    }

    /**
     * Default hook does nothing, so the request always proceeds to the executor.
     */
    protected void beforeExecute(BeforeWrapperParam<P> beforeWrapperParam) {
    }

    /**
     * Default is false; a subclass returns true to request distribution after a successful
     * operation.
     */
    protected boolean isTriggerDistribute(P param) {
        return false;
    }
}
