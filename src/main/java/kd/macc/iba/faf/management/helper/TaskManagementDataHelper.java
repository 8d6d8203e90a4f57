/*
 * Reads and writes task records of the iba_taskmanagement entity. loadDysByParam turns a
 * QueryTaskParam into a list of filters that must all hold, and fetches the task header fields
 * together with each sub-task row of entryentity. batchSave and saveTask both pass the records
 * straight to SaveServiceHelper.save.
 */
package kd.macc.iba.faf.management.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.faf.management.bo.param.request.OrgPeriodCombBO;
import kd.macc.iba.faf.management.bo.param.request.QueryTaskParam;

/**
 * @desc 取数任务（iba_taskmanagement）数据读写
 */
public class TaskManagementDataHelper {

    private static final String ENTITY = "iba_taskmanagement";

    /**
     * Header fields first, then the entryentity fields of each sub-task row, so every loaded task
     * comes with its sub-tasks already filled.
     */
    private static final String SELECT_FIELDS = "id,billno,requestid,tasktype,anamodel,org,period,creator,createtime,progress,"
            + "execstatus,exectype,businessinfo,businesskey,fetchcount,startexectime,endexectime,consumetimestr,loginfo,"
            + "entryentity.seq,entryentity.taskname,entryentity.subtaskuuid,entryentity.subtaskstatus,entryentity.subtaskalgoid,"
            + "entryentity.subtaskstarttime,entryentity.subtaskendtime,entryentity.subconsumetimestr,entryentity.subtaskcomment";

    /**
     * Loads the tasks matching every condition the parameter sets: request id, model id, task ids,
     * statuses, business key, and any one of the org/period combinations (a combination matches
     * on the parts it gives).
     */
    public static DynamicObject[] loadDysByParam(QueryTaskParam param) {
        List<QFilter> filters = new ArrayList<>();
        // Ids filter only when positive, so a null or zero request or model id means no
        // restriction.
        if (param.getRequestId() != null && param.getRequestId() > 0) {
            filters.add(new QFilter("requestid", "=", param.getRequestId()));
        }
        if (param.getModelId() != null && param.getModelId() > 0) {
            filters.add(new QFilter("anamodel", "=", param.getModelId()));
        }
        // Empty and null lists are treated alike and add no condition.
        if (!CollectionUtils.isEmpty(param.getTaskIds())) {
            filters.add(new QFilter("id", "in", param.getTaskIds()));
        }
        if (!CollectionUtils.isEmpty(param.getTaskStatuses())) {
            filters.add(new QFilter("execstatus", "in", param.getTaskStatuses()));
        }
        if (StringUtils.isNotBlank(param.getBusinessKey())) {
            filters.add(new QFilter("businesskey", "=", param.getBusinessKey()));
        }
        // All combinations together form a single filter, so a task has to match just one of them.
        if (!CollectionUtils.isEmpty(param.getOrgPeriodIds())) {
            QFilter orgPeriodFilter = null;
            for (OrgPeriodCombBO orgPeriod : param.getOrgPeriodIds()) {
                // Each combination starts from an always-true 1=1 filter, so the and calls below
                // have something to extend; a combination with both ids null stays 1=1 and so
                // matches every task.
                QFilter combFilter = QFilter.of("1=1");
                if (orgPeriod.getOrgId() != null) {
                    combFilter.and(new QFilter("org", "=", orgPeriod.getOrgId()));
                }
                if (orgPeriod.getPeriodId() != null) {
                    combFilter.and(new QFilter("period", "=", orgPeriod.getPeriodId()));
                }
                // Combinations are ORed; for org 1 with period 2 and org 3 with no period, the
                // result is (org=1 and period=2) or (org=3).
                orgPeriodFilter = orgPeriodFilter == null ? combFilter : orgPeriodFilter.or(combFilter);
            }
            filters.add(orgPeriodFilter);
        }
        // Every filter in the array must hold; with none set, the load has no conditions.
        return BusinessDataServiceHelper.load(ENTITY, SELECT_FIELDS, filters.toArray(new QFilter[0]));
    }

    /**
     * Same call as saveTask; both save all the given records in one call.
     */
    public static void batchSave(DynamicObject[] taskDys) {
        SaveServiceHelper.save(taskDys);
    }

    public static void saveTask(DynamicObject[] taskDys) {
        SaveServiceHelper.save(taskDys);
    }
}
