/*
 * Creates one task record per organisation and period pair in a registration request, saves them
 * together and returns how many were created. Each record gets a bill number from the code rule of
 * iba_taskmanagement and the request's shared fields. It starts at 0% progress, to-do status and a
 * fetch count of zero. A test registration skips building and saving and reports 0.
 */
package kd.macc.iba.faf.management.exec.executor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.macc.iba.faf.management.bo.param.request.OrgPeriodCombBO;
import kd.macc.iba.faf.management.bo.param.request.RegisterTaskParam;
import kd.macc.iba.faf.management.enums.TaskStatusEnum;
import kd.macc.iba.faf.management.exception.TaskExecuteException;
import kd.macc.iba.faf.management.helper.TaskManagementDataHelper;

/**
 * 任务注册执行者，注册任务信息
 *
 **/
public class RegisterTaskManagementExecutor extends TaskManagementExecutor<RegisterTaskParam>{

    @Override
    public Object execute(RegisterTaskParam registerTaskParam){

        if(registerTaskParam.isTestRegister()){
            // 试注册，直接返回注册任务数 0，不保存任务
            return 0;
        }
        DynamicObject[] taskDys = buildTaskDys(registerTaskParam);
        TaskManagementDataHelper.batchSave(taskDys);
        // The count equals the number of organisation and period pairs; for example, 3 pairs give
        // 3.
        return taskDys.length;
    }

    /**
     * 构建任务动态集
     * @param registerTaskParam   注册任务参数
     * @return                  动态集
     */
    protected DynamicObject[] buildTaskDys(RegisterTaskParam registerTaskParam){
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("iba_taskmanagement");
        List<OrgPeriodCombBO> orgPeriodIds = registerTaskParam.getOrgPeriodIds();
        // One number is requested per pair in a single call. The loop below reads batchNumbers[i]
        // for every i, so it relies on at least that many numbers being returned.
        String[] batchNumbers = CodeRuleServiceHelper.getBatchNumber(
                "iba_taskmanagement", new DynamicObject(EntityMetadataCache.getDataEntityType("iba_taskmanagement")), null, orgPeriodIds.size());
        // A null or empty result means no usable code rule, which stops registration before any
        // record is built.
        if(ArrayUtils.isEmpty(batchNumbers)){
            throw new TaskExecuteException(
                    ResManager.loadKDString("生成任务时找不到有效的编号规则，请检查任务管理模块的编号规则配置。",
                            "RegisterTaskManagementExecutor_0", "macc-faf-business"));
        }
        // The time is taken once, so all tasks from this request share the same createtime.
        Date now = new Date();
        List<DynamicObject> registerTaskDys = new ArrayList<>(orgPeriodIds.size());
        for(int i = 0;i < orgPeriodIds.size();i++){
            OrgPeriodCombBO orgPeriodCombBO = orgPeriodIds.get(i);
            DynamicObject dynamicObject = new DynamicObject(dataEntityType);
            dynamicObject.set("requestid", registerTaskParam.getRequestId());
            dynamicObject.set("billno", batchNumbers[i]);
            // 任务类型
            dynamicObject.set("tasktype", registerTaskParam.getTaskType());
            dynamicObject.set("anamodel", registerTaskParam.getAnaModelId());
            // 组织
            dynamicObject.set("org", orgPeriodCombBO.getOrgId());
            // 期间
            dynamicObject.set("period", orgPeriodCombBO.getPeriodId());
            // 创建人
            dynamicObject.set("creator", registerTaskParam.getCreatorId());
            dynamicObject.set("createtime", now);
            // 进度
            dynamicObject.set("progress", "0%");
            // 执行状态
            dynamicObject.set("execstatus", TaskStatusEnum.TODO.getCode());
            // 执行方式
            dynamicObject.set("exectype", registerTaskParam.getTaskExecType());
            dynamicObject.set("businessinfo", registerTaskParam.getBusinessInfo());
            dynamicObject.set("businesskey", registerTaskParam.getBusinessKey());
            // The fetch count starts at zero, and UpdateTaskManagementExecutor overwrites it only
            // for sync tasks given a positive fetch count.
            dynamicObject.set("fetchcount",0);
            registerTaskDys.add(dynamicObject);
        }
        return registerTaskDys.toArray(new DynamicObject[0]);
    }

}
