/*
 * Runs a task query and returns the loaded DynamicObject array from TaskManagementDataHelper
 * unchanged, with no filtering, checks or transaction.
 */
package kd.macc.iba.faf.management.exec.executor;

import kd.macc.iba.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.iba.faf.management.helper.TaskManagementDataHelper;

/**
 * 任务查询执行者，用于查询任务信息
 *
 **/
public class QueryTaskManagementExecutor extends TaskManagementExecutor<QueryTaskParam> {

    @Override
    public Object execute(QueryTaskParam queryTaskParam){

        return TaskManagementDataHelper.loadDysByParam(queryTaskParam);
    }

}
