/*
 * Applies a batch of subtask updates to every task registered under one request id, all inside a
 * single transaction handle. The executor loads the tasks and matches each incoming SubTaskInfo to
 * an entry row by its seq. SubTaskService then either changes that row or builds a new one, and
 * all tasks are saved in one call at the end.
 */
package kd.macc.iba.faf.management.exec.executor;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.macc.iba.faf.management.bo.param.request.BatchUpdateTaskParam;
import kd.macc.iba.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.iba.faf.management.bo.param.request.SubTaskInfo;
import kd.macc.iba.faf.management.enums.TaskOptTypeEnum;
import kd.macc.iba.faf.management.exception.TaskExecuteException;
import kd.macc.iba.faf.management.factory.TaskParamFactory;
import kd.macc.iba.faf.management.helper.TaskManagementDataHelper;

/**
 * 批量更新任务（子任务更新）执行者
 *
 **/
public class BatchUpdateTaskManagementExecutor extends TaskManagementExecutor<BatchUpdateTaskParam>{

    @Override
    public Object execute(BatchUpdateTaskParam updateTaskParam){

        // The query, the edits and the save all run under one TX.required() handle. Any exception,
        // including the not-found TaskExecuteException, reaches the caller only as a
        // KDBizException carrying the original message.
        try (TXHandle h = TX.required()) {
            try {
                createOrUpdateSubTask(updateTaskParam);
            } catch (Exception ex) {
                h.markRollback();
                throw ex;
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        // Always null, because this operation reports no result.
        return null;
    }

    /**
     * 更新或创建子任务
     * @param updateTaskParam 更新参数
     */
    private void createOrUpdateSubTask(BatchUpdateTaskParam updateTaskParam) {
        SubTaskService subTaskService = SubTaskService.getInstance();
        DynamicObject[] taskDys = getExistTaskByParam(updateTaskParam);
        // Every task loaded for the request receives the same subtask list, so one call can touch
        // several organisation and period tasks.
        for(DynamicObject taskDy : taskDys){
            DynamicObjectCollection subTaskEntry = taskDy.getDynamicObjectCollection("entryentity");
            for(SubTaskInfo subTaskInfo : updateTaskParam.getSubTaskInfos()){
                int subTaskIndex = subTaskInfo.getSubTaskIndex();
                // Rows are matched by seq against getSubTaskIndex. A row appended earlier in this
                // loop is found again, so a duplicate index updates the row just created instead
                // of adding a second one.
                Optional<DynamicObject> subTaskEntryOption = subTaskEntry.stream().filter(subTask -> subTask.getInt("seq") == subTaskIndex).findAny();
                if(subTaskEntryOption.isPresent()){
                    // 存在对应的子任务，更新子任务实体
                    subTaskService.updateSubTask(subTaskInfo, updateTaskParam.getSubTaskCount(), taskDy, subTaskEntryOption.get());
                }else{
                    // 不存在对应的子任务，新增子任务实体
                    subTaskEntry.add(subTaskService.createSubTask(subTaskInfo, subTaskEntry.getDynamicObjectType()));
                }
            }
        }
        // All tasks are saved once, after every row has changed, unlike the per-subtask save in
        // UpdateTaskManagementExecutor.
        TaskManagementDataHelper.saveTask(taskDys);
    }

    /**
     * 根据参数查询任务
     */
    private DynamicObject[] getExistTaskByParam(BatchUpdateTaskParam updateTaskParam){
        QueryTaskParam queryTaskParam = (QueryTaskParam) TaskParamFactory.get(TaskOptTypeEnum.QUERY, null);
        queryTaskParam.setRequestId(updateTaskParam.getRequestId());
        DynamicObject[] ExistTaskDys = TaskManagementDataHelper.loadDysByParam(queryTaskParam);
        // Only the request id filters the query, and no match raises an error whose text includes
        // the parameter object.
        if(ArrayUtils.isEmpty(ExistTaskDys)){
            throw new TaskExecuteException(String.format(ResManager.loadKDString("当前更新的任务不存在，更新任务参数为 : %s。",
                    "BatchUpdateTaskManagementExecutor_0", "macc-faf-business"), updateTaskParam));
        }
        return ExistTaskDys;
    }
}
