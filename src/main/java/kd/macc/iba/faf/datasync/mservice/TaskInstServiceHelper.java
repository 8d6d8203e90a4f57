/*
 * Serializes a TaskInstParams map to a JSON string and sends it to IBATaskManagementService in app
 * iba of cloud macc, either to register a task or to update its status.
 */
package kd.macc.iba.faf.datasync.mservice;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.DispatchServiceHelper;

public class TaskInstServiceHelper {
    public static GenericServiceResult<String> register(TaskInstParams params) {
        // The remote result is cast to GenericServiceResult without a check, so any other return
        // type fails here with ClassCastException.
        return (GenericServiceResult) DispatchServiceHelper.invokeBizService("macc", "iba", "IBATaskManagementService", "registerTask", new Object[]{SerializationUtils.toJsonString(params)});
    }

    public static GenericServiceResult<String> update(TaskInstParams params) {
        return (GenericServiceResult) DispatchServiceHelper.invokeBizService("macc", "iba", "IBATaskManagementService", "updateTaskStatus", new Object[]{SerializationUtils.toJsonString(params)});
    }
}
