/*
 * Runs one organization and period as a single sequential job. Callers must set the request,
 * schemas and callback before run; org and period are optional, and when either is null the
 * original request is used unchanged and no sub-task status is reported. The narrowed request
 * becomes sync params, and those same params drive deletion, the summary and the fetch count.
 * Every failure ends in run's catch, which reports the current sub-task and calls onFail instead
 * of rethrowing.
 */
package kd.macc.iba.faf.datasync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.GenericServiceResult;
import kd.macc.iba.faf.datasync.exec.AlgoXExecutor;
import kd.macc.iba.faf.datasync.exec.AlgoXSummaryExecutor;
import kd.macc.iba.faf.datasync.exec.data.DataSyncModel;
import kd.macc.iba.faf.datasync.exec.data.DataSyncParams;
import kd.macc.iba.faf.datasync.mservice.SubTask;
import kd.macc.iba.faf.datasync.mservice.TaskInstParams;
import kd.macc.iba.faf.datasync.mservice.TaskInstServiceHelper;
import kd.macc.iba.faf.dto.DataExtractingDTO;
import kd.macc.iba.faf.management.enums.SubTaskStatusEnum;

/**
 * 一个组织、期间的取数：先删除该组织、期间已取的数据，再逐个方案取数写入明细表，最后汇总。
 * 子任务：每个方案一个（按方案顺序），汇总为最后一个；注册了任务时向任务管理报告子任务状态。
 * 结束时回调汇总完成或失败。
 */
public class SyncDataRunnable implements Runnable {

    private static final Log logger = LogFactory.getLog(SyncDataRunnable.class);

    private final DataSyncModel model;

    private final Long requestId;

    /**
     * A null org or period means the request is used as given and task reporting is skipped.
     */
    private Long org;

    private Long period;

    private DataExtractingDTO dataExtractingDTO;

    private DynamicObject[] schemaDynamics;

    private SyncDataCallBack callBack;

    public SyncDataRunnable(DataSyncModel model, Long requestId) {
        this.model = model;
        this.requestId = requestId;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public void setDataExtractingDTO(DataExtractingDTO dataExtractingDTO) {
        this.dataExtractingDTO = dataExtractingDTO;
    }

    public void setSchemaDynamics(DynamicObject[] schemaDynamics) {
        this.schemaDynamics = schemaDynamics;
    }

    public void setCallBack(SyncDataCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void run() {
        // One sub-task per schema plus one for the summary, e.g. 3 schemas give sub-tasks 1 to 3
        // and summary 4.
        int subTaskCount = schemaDynamics.length + 1;
        // Tracks the sub-task in progress so a failure is reported against it; 0 means none has
        // started yet.
        int index = 0;
        try {
            DataExtractingDTO dto = buildOrgPeriodDTO();
            DataSyncParams params = buildParams(dto);
            // Old data for this organization and period is removed before any schema runs, so a
            // rerun does not add rows on top of an earlier one.
            model.deleteData(params);
            for (DynamicObject schema : schemaDynamics) {
                index++;
                SubTask subTask = createSubTask(index, schema.getString("number"), subTaskCount);
                // A fresh executor per schema, built from the model and the narrowed request.
                AlgoXExecutor executor = new AlgoXExecutor(model.getDynamic(), dto);
                executor.exec(schema);
                // Sessions to commit go to commitSessions, and a failure recorded there throws
                // into the catch below.
                if (executor.isCommit()) {
                    commitSessions(subTask, executor.getSessions());
                } else {
                    // Without sessions to commit, the sub-task is only marked processing before it
                    // is marked succeeded below.
                    updateSubTask(index, subTaskCount, SubTaskStatusEnum.PROCESSING, null, null);
                }
                updateSubTask(index, subTaskCount, SubTaskStatusEnum.SUCCEED, null, null);
                // An exception from this callback also lands in the catch and fails the run.
                callBack.syncFinished(schema, org, period);
            }
            // Points index at the summary sub-task so a summary failure is reported against it.
            index = subTaskCount;
            updateSubTask(index, subTaskCount, SubTaskStatusEnum.PROCESSING, null, null);
            JobSession session = new AlgoXSummaryExecutor(model.getDynamic(), params).exec();
            // A null session means there is no summary job to commit.
            if (session != null) {
                // Waits up to one day for the summary job.
                session.commit(1, TimeUnit.DAYS);
            }
            // The final status carries the fetch count computed with the same params.
            updateSubTask(index, subTaskCount, SubTaskStatusEnum.SUCCEED, null, model.calcFetchCount(params));
            callBack.sumFinished(org, period);
        } catch (Exception e) {
            logger.error("faf-sync-data: org " + org + " period " + period + " sync fail", e);
            // Failures before the first sub-task, while building the request or deleting data, are
            // only logged and passed to onFail.
            if (index > 0) {
                updateSubTask(index, subTaskCount, SubTaskStatusEnum.FAILED, e.getMessage(), null);
            }
            // The message may be null when the exception has none.
            callBack.onFail(org, period, e.getMessage());
        }
    }

    /**
     * 依次提交方案的作业；有作业失败时抛出其异常
     */
    private void commitSessions(SubTask subTask, List<JobSession> sessions) throws Exception {
        // A one-element array lets the anonymous callback record the failure, since a captured
        // local must be effectively final.
        Exception[] failure = new Exception[1];
        SyncDataTaskRunnable runnable = new SyncDataTaskRunnable(subTask, sessions);
        runnable.setCallBack(new AlgoXCallBack() {
            @Override
            public void onFinished() {
            }

            @Override
            public void onFailed(Exception e) {
                failure[0] = e;
            }
        });
        // run is called directly rather than on a new thread, and the failure slot is checked once
        // it returns.
        runnable.run();
        if (failure[0] != null) {
            // Rethrowing moves control to run's catch, which marks the schema's sub-task failed.
            throw failure[0];
        }
    }

    private SubTask createSubTask(int index, String taskInfo, int subTaskCount) {
        SubTask subTask = new SubTask(index, taskInfo);
        subTask.setRegister(isRegister());
        subTask.setRequestId(requestId);
        subTask.setSubTaskCount(subTaskCount);
        subTask.setOrg(org);
        subTask.setPeriod(period);
        return subTask;
    }

    /**
     * 按组织、期间注册了任务时才报告子任务
     */
    private boolean isRegister() {
        // A request without task registration, or a run without org or period, skips all status
        // updates.
        return dataExtractingDTO.isRegisterTask() && org != null && period != null;
    }

    private void updateSubTask(int index, int subTaskCount, SubTaskStatusEnum status, String comment, Integer fetchCount) {
        if (!isRegister()) {
            return;
        }
        // Reporting errors are logged and swallowed so that a status update never fails the sync
        // itself.
        try {
            TaskInstParams params = new TaskInstParams();
            params.put("subTaskCount", subTaskCount);
            params.put("requestId", requestId);
            params.put("orgId", org);
            params.put("periodId", period);
            if (fetchCount != null) {
                params.put("fetchCount", fetchCount);
            }
            Map<String, Object> info = new HashMap<>();
            info.put("subTaskIndex", index);
            info.put("subTaskStatus", status.getCode());
            if (comment != null) {
                info.put("subTaskComment", comment);
            }
            // Each call reports the state of exactly one sub-task.
            params.put("subTaskInfos", Collections.singletonList(info));
            GenericServiceResult<String> result = TaskInstServiceHelper.update(params);
            // A null success flag is not treated as failure, and a false one is only logged.
            if (result.getSuccess() != null && !result.getSuccess()) {
                logger.info("faf-sync-data: update sub task fail: " + result.getMessage());
            }
        } catch (Exception ex) {
            logger.error("faf-sync-data: update sub task exception", ex);
        }
    }

    /**
     * 本组织、期间的取数请求；按日期取数时为原请求
     */
    private DataExtractingDTO buildOrgPeriodDTO() {
        // With org or period unset the original request goes through as is.
        if (org == null || period == null) {
            return dataExtractingDTO;
        }
        // Only the fields copied here carry over to the narrowed request.
        DataExtractingDTO dto = new DataExtractingDTO();
        dto.setOrgIdSet(new LinkedHashSet<>(Collections.singleton(org)));
        dto.setPeriodIds(new ArrayList<>(Collections.singleton(period)));
        dto.setPeriodDimNumber(dataExtractingDTO.getPeriodDimNumber());
        dto.setTimeType(dataExtractingDTO.getTimeType());
        dto.setStartDate(dataExtractingDTO.getStartDate());
        dto.setEndDate(dataExtractingDTO.getEndDate());
        dto.setRegisterTask(dataExtractingDTO.isRegisterTask());
        dto.setTaskExecType(dataExtractingDTO.getTaskExecType());
        dto.setForce(dataExtractingDTO.isForce());
        dto.setNodeLogId(dataExtractingDTO.getNodeLogId());
        dto.setBatchNo(dataExtractingDTO.getBatchNo());
        return dto;
    }

    private DataSyncParams buildParams(DataExtractingDTO dto) {
        DataSyncParams params = new DataSyncParams();
        params.setOrgIdSet(dto.getOrgIdSet());
        params.setPeriodIdSet(dto.getPeriodIdSet());
        params.setTimeType(dto.getTimeType());
        params.setStartDate(dto.getStartDate());
        params.setEndDate(dto.getEndDate());
        params.setPeriodEntityName(model.getPeriodEntitynumber());
        // Stores the narrowed request under "DataExtractingDTO" so code that receives only the
        // params can still read it.
        params.getExts().put("DataExtractingDTO", dto);
        return params;
    }
}
