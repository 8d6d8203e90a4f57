/*
 * Stand-in for another app's service, the task arrangement service of fi/pa: records each report
 * it is told as a pa_taskarrange_record (action, node log id, request id, message) and prints it.
 */
package kd.fi.pa.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PATaskArrangeServiceImpl {

    public void taskSuccess(Long nodeLogId, Long requestId, String batchNo) {
        record("taskSuccess", nodeLogId, requestId, batchNo);
    }

    public void taskFail(Long nodeLogId, Long requestId, String errMessage, boolean endSubTask) {
        record("taskFail", nodeLogId, requestId, errMessage + (endSubTask ? " (end sub-task)" : ""));
    }

    public void subTaskNotify(Long nodeLogId, Long requestId) {
        record("subTaskNotify", nodeLogId, requestId, null);
    }

    public void taskPending(Long nodeLogId, String errMessage) {
        record("taskPending", nodeLogId, null, errMessage);
    }

    private void record(String action, Long nodeLogId, Long requestId, String message) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("pa_taskarrange_record");
        record.set("action", action);
        record.set("nodelogid", nodeLogId);
        record.set("requestid", requestId);
        record.set("message", message);
        SaveServiceHelper.save(new DynamicObject[]{record});
        System.out.println("[fi/pa task arrangement] " + action + " nodeLogId=" + nodeLogId + " requestId=" + requestId
                + (message == null ? "" : " message=" + message));
    }
}
