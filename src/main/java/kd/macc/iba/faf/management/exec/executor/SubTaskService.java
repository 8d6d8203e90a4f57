/*
 * Keeps a task's subtask entry rows in step with reported subtask states and rolls those states up
 * into the parent task. createSubTask only builds a row, and the caller must add it to the task's
 * entryentity collection. updateSubTask writes the new status first, then, depending on the
 * status, fills times, durations and comments on the row, and progress, execution status and times
 * on the parent. Subtask 1 starting marks the task as running, subtask number subTaskCount
 * succeeding marks it as succeeded, and any failure marks it as failed.
 */
package kd.macc.iba.faf.management.exec.executor;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.macc.iba.faf.management.bo.param.request.SubTaskInfo;
import kd.macc.iba.faf.management.enums.SubTaskStatusEnum;
import kd.macc.iba.faf.management.enums.TaskStatusEnum;

/**
 * 子任务实体维护
 *
 **/
public class SubTaskService {

    /**
     * The class keeps no state between calls, so this one shared instance serves both update
     * executors.
     */
    private static final SubTaskService service = new SubTaskService();

    private SubTaskService(){}

    public static SubTaskService getInstance(){
        return service;
    }

    /**
     * 新增子任务实体
     * @param subTaskInfo   子任务信息
     * @param dyt           实体DynamicObjectType
     * @return              新增的子任务实体
     */
    public DynamicObject createSubTask(SubTaskInfo subTaskInfo,DynamicObjectType dyt) {
        // The row is not attached to any collection here. Its seq comes from the subtask index,
        // which later updates use to find it.
        DynamicObject subTaskDy = new DynamicObject(dyt);
        subTaskDy.set("seq", subTaskInfo.getSubTaskIndex());
        subTaskDy.set("taskname", subTaskInfo.getSubTaskName());
        subTaskDy.set("subtaskuuid", subTaskInfo.getUuid());
        subTaskDy.set("subtaskstatus", subTaskInfo.getSubTaskStatus());
        return subTaskDy;
    }

    /**
     * 更新子任务实体
     * @param subTaskInfo  子任务信息
     * @param subTaskCount 子任务数量
     * @param taskDy       主任务
     * @param subTaskDy    子任务
     */
    public void updateSubTask(SubTaskInfo subTaskInfo, int subTaskCount, DynamicObject taskDy, DynamicObject subTaskDy) {
        int subTaskIndex = subTaskDy.getInt("seq");
        String subTaskStatus = subTaskInfo.getSubTaskStatus();
        DynamicObjectCollection subTaskEntry = taskDy.getDynamicObjectCollection("entryentity");
        // 更新子任务状态
        subTaskDy.set("subtaskstatus", subTaskStatus);
        switch(SubTaskStatusEnum.getEnumByCode(subTaskStatus)){
            case TODO:
                // 重新待执行的子任务，清空执行时间、算法id、运行时长等
                subTaskDy.set("subtaskalgoid", null);
                subTaskDy.set("subtaskstarttime", null);
                subTaskDy.set("subtaskendtime", null);
                subTaskDy.set("subconsumetimestr", null);
                subTaskDy.set("subtaskcomment", null);
                // 任务进度为成功的子任务占比
                long countOfSuccess1 = subTaskEntry.stream().filter(subTask -> SubTaskStatusEnum.SUCCEED ==
                        SubTaskStatusEnum.getEnumByCode(subTask.getString("subtaskstatus"))).count();
                // Progress is succeeded rows over subTaskCount as a percentage with two decimals;
                // for example, 2 of 3 gives 200/3 = 66.67 and "66.67%". A subTaskCount of zero
                // makes divide throw ArithmeticException.
                taskDy.set("progress",
                        new BigDecimal(countOfSuccess1).multiply(new BigDecimal("100")).
                                divide(new BigDecimal(subTaskCount), 2, BigDecimal.ROUND_HALF_UP) + "%");
                break;
            case PROCESSING:
                subTaskDy.set("subtaskstarttime", new Date());
                subTaskDy.set("subtaskalgoid", subTaskInfo.getJobId());
                // Only the first subtask marks the parent task as running and sets its start time,
                // and later subtasks leave both unchanged.
                if(subTaskIndex == 1){
                    // 更新执行状态为'执行中'；更新主任务的'开始执行时间'
                    taskDy.set("execstatus", TaskStatusEnum.PROCESSING.getCode());
                    taskDy.set("startexectime", new Date());
                }
                break;
            case SUCCEED:
                // 完成的子任务，更新结束执行时间、运行时长
                // 获取开始执行时间
                Date subTaskStartTime = subTaskDy.getDate("subtaskstarttime");
                Date endTime = new Date();
                // 计算运行时长
                BigDecimal subTaskConsumerTime = null;
                // Milliseconds are turned into seconds with two decimals. With no recorded start
                // time, no duration string is written.
                if(subTaskStartTime != null)
                    subTaskConsumerTime = new BigDecimal(endTime.getTime() - subTaskStartTime.getTime()).
                            divide(new BigDecimal("1000"), 2, BigDecimal.ROUND_HALF_UP);
                subTaskDy.set("subtaskendtime", endTime);
                if(subTaskConsumerTime != null){
                    // intValue drops the fraction, and the seconds become h:mm:ss; for example,
                    // 3725.40 gives 3725 and "1:02:05".
                    int consumeSeconds = subTaskConsumerTime.intValue();
                    subTaskDy.set("subconsumetimestr", String.format("%1$d:%2$02d:%3$02d",
                            consumeSeconds / 3600, consumeSeconds % 3600 / 60, consumeSeconds % 60));
                }

                // 任务进度为成功的子任务占比
                long countOfSuccess2 = subTaskEntry.stream().filter(subTask -> SubTaskStatusEnum.SUCCEED ==
                        SubTaskStatusEnum.getEnumByCode(subTask.getString("subtaskstatus"))).count();
                taskDy.set("progress",
                        new BigDecimal(countOfSuccess2).multiply(new BigDecimal("100")).
                                divide(new BigDecimal(subTaskCount), 2, BigDecimal.ROUND_HALF_UP) + "%");

                // Task completion depends only on this subtask's index equalling subTaskCount; the
                // number of succeeded rows is not checked.
                if(subTaskIndex == subTaskCount){
                    // 最后一个子任务完成时，更新执行状态为'执行成功'；更新主任务的结束执行时间、运行时长
                    taskDy.set("execstatus", TaskStatusEnum.SUCCEED.getCode());
                    taskDy.set("endexectime", endTime);
                    // 计算主任务的运行时长
                    Date taskStartTime = taskDy.getDate("startexectime");
                    // Task duration runs from startexectime, which is set when subtask 1 started.
                    // If that was never set, consumetimestr is left untouched.
                    BigDecimal taskConsumerTime = null;
                    if(taskStartTime != null)
                        taskConsumerTime = new BigDecimal(endTime.getTime() - taskStartTime.getTime()).
                                divide(new BigDecimal("1000"), 2, BigDecimal.ROUND_HALF_UP);
                    if(taskConsumerTime != null){
                        int consumeSeconds = taskConsumerTime.intValue();
                        taskDy.set("consumetimestr", String.format("%1$d:%2$02d:%3$02d",
                                consumeSeconds / 3600, consumeSeconds % 3600 / 60, consumeSeconds % 60));
                    }
                }
                break;
            case FAILED:
                // 更新执行结束时间、执行结果信息
                Date endTime1 = new Date();
                subTaskDy.set("subtaskendtime", endTime1);
                subTaskDy.set("subtaskcomment", subTaskInfo.getSubTaskComment());
                // 任务执行失败，更新执行状态为'执行失败'；更新主任务的结束执行时间、失败信息
                taskDy.set("execstatus", TaskStatusEnum.FAILED.getCode());
                taskDy.set("endexectime", endTime1);
                taskDy.set("loginfo", subTaskInfo.getSubTaskComment());
                break;
            // Any other status changes only subtaskstatus on the row.
            default:
                break;
        }
    }

}
