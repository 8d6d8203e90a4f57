/*
 * Updates the subtasks of one task, found by task id or else by request id plus organisation and
 * period. For sync tasks it may first record a positive fetch count. It then applies each
 * SubTaskInfo through SubTaskService and saves the whole task after every single subtask, each
 * under its own transaction handle. It returns the task's billno.
 */
package kd.macc.iba.faf.management.exec.executor;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.macc.iba.faf.management.bo.param.request.OrgPeriodCombBO;
import kd.macc.iba.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.iba.faf.management.bo.param.request.SubTaskInfo;
import kd.macc.iba.faf.management.bo.param.request.UpdateTaskParam;
import kd.macc.iba.faf.management.enums.TaskOptTypeEnum;
import kd.macc.iba.faf.management.enums.TaskTypeEnum;
import kd.macc.iba.faf.management.exception.TaskExecuteException;
import kd.macc.iba.faf.management.factory.TaskParamFactory;
import kd.macc.iba.faf.management.helper.TaskManagementDataHelper;

/**
 * 更新任务执行者
 *
 **/
public class UpdateTaskManagementExecutor extends TaskManagementExecutor<UpdateTaskParam>{


    @Override
    public Object execute(UpdateTaskParam updateTaskParam){

        DynamicObject taskDy = getExistTaskByParam(updateTaskParam);
        // Fetch count is stored only for sync-type tasks and only when positive; zero or negative
        // leaves the previous value.
        if (TaskTypeEnum.SYNC.getCode().equals(taskDy.getString("tasktype"))) {
            if (updateTaskParam.getFetchCount() > 0) {
                // The task is saved here, so this change is kept even with an empty subtask list.
                taskDy.set("fetchcount", updateTaskParam.getFetchCount());
                TaskManagementDataHelper.saveTask(new DynamicObject[]{taskDy});
            }
        }
        executeSubEntry(updateTaskParam.getSubTaskInfos(), updateTaskParam.getSubTaskCount(), taskDy);
        return taskDy.get("billno");
    }

    /**
     * 变更子任务信息
     */
    private void executeSubEntry(List<SubTaskInfo> subTaskInfos, int subTaskCount, DynamicObject taskDy) {
        SubTaskService subTaskService = SubTaskService.getInstance();
        DynamicObjectCollection subTaskEntry = taskDy.getDynamicObjectCollection("entryentity");
        for(SubTaskInfo subTaskInfo : subTaskInfos){
            int subTaskIndex = subTaskInfo.getSubTaskIndex();
            // The row lookup happens before the handle opens. A row created for an index is found
            // by later entries with that same index.
            Optional<DynamicObject> subTaskEntryOption = subTaskEntry.stream().filter(subTask -> subTask.getInt("seq") == subTaskIndex).findAny();
            // Each subtask is applied and saved under its own handle. An exception stops the loop
            // at that subtask and is rethrown as a KDBizException carrying only its message.
            try(TXHandle h = TX.required();){
                try{
                    if(subTaskEntryOption.isPresent()){
                        // 存在对应的子任务，更新子任务实体
                        subTaskService.updateSubTask(subTaskInfo, subTaskCount, taskDy, subTaskEntryOption.get());
                    }else{
                        // 不存在对应的子任务，新增子任务实体
                        subTaskEntry.add(subTaskService.createSubTask(subTaskInfo, subTaskEntry.getDynamicObjectType()));
                    }
                    // 更新当前子任务后保存任务
                    TaskManagementDataHelper.saveTask(new DynamicObject[]{taskDy});
                }catch (Exception e){
                    h.markRollback();
                    throw e;
                }
            }catch (Exception e){
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 根据参数查询任务
     */
    private DynamicObject getExistTaskByParam(UpdateTaskParam updateTaskParam){
        QueryTaskParam queryTaskParam = (QueryTaskParam) TaskParamFactory.get(TaskOptTypeEnum.QUERY, null);
        Long taskId = updateTaskParam.getTaskId();
        // A positive task id wins, and the request, organisation and period fields are ignored; a
        // null or non-positive id falls back to those three.
        if(taskId != null && taskId > 0){
            queryTaskParam.setTaskIds(Collections.singletonList(taskId));
        }else{
            // 根据requestId，组织id，期间id查询任务
            OrgPeriodCombBO orgPeriodCombBO = OrgPeriodCombBO.of(
                    updateTaskParam.getOrgId(), updateTaskParam.getPeriodId());
            queryTaskParam.setRequestId(updateTaskParam.getRequestId());
            queryTaskParam.setOrgPeriodIds(Collections.singletonList(orgPeriodCombBO));
        }
        DynamicObject[] ExistTaskDys = TaskManagementDataHelper.loadDysByParam(queryTaskParam);
        if(ArrayUtils.isEmpty(ExistTaskDys)){
            throw new TaskExecuteException(String.format(
                    ResManager.loadKDString("当前更新的任务不存在。（任务参数：%s）",
                            "UpdateTaskManagementExecutor_2", "macc-faf-business"), updateTaskParam));
        }
        // If several tasks match, only the first one returned is updated.
        return ExistTaskDys[0];
    }
}
