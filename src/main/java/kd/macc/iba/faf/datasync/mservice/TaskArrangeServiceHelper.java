/*
 * Forwards task state changes to PATaskArrangeService in app pa of cloud fi. The changes are
 * success, failure, sub-task notification and pending. Each method passes its arguments unchanged
 * as the call's argument array and discards the remote result.
 */
package kd.macc.iba.faf.datasync.mservice;

import kd.bos.servicehelper.DispatchServiceHelper;

public class TaskArrangeServiceHelper {

    /**
     * 任务成功，状态转为成功
     *
     * @param requestId 请求ID
     */
    public static void taskSuccess(Long nodeLogId, Long requestId, String batchNo) {
        DispatchServiceHelper.invokeBizService("fi", "pa", "PATaskArrangeService", "taskSuccess", new Object[]{nodeLogId, requestId, batchNo});
    }


    /**
     * 任务失败，状态转为失败
     *
     * @param requestId  请求ID
     */
    public static void taskFail(Long nodeLogId, Long requestId, String errMessage, boolean endSubTask) {
        // endSubTask travels with the message; what it changes is decided by the remote service.
        DispatchServiceHelper.invokeBizService("fi", "pa", "PATaskArrangeService", "taskFail", new Object[]{nodeLogId, requestId, errMessage, endSubTask});
    }

    /**
     * 在子任务中通知父任务的状态更新
     */
    public static void subTaskNotify(Long nodeLogId, Long requestId) {
        // Only this method skips the remote call when nodeLogId is null; the other methods send a
        // null id through.
        if (nodeLogId != null)
            DispatchServiceHelper.invokeBizService("fi", "pa", "PATaskArrangeService", "subTaskNotify", new Object[]{nodeLogId, requestId});
    }

    /**
     * 暂停节点
     */
    public static void taskPending(Long nodeLogId, String errMessage) {
        DispatchServiceHelper.invokeBizService("fi", "pa", "PATaskArrangeService", "taskPending", new Object[]{nodeLogId, errMessage});
    }

}
