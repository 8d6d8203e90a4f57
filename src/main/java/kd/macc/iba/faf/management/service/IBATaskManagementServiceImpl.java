/*
 * Entry points of the task management service: each public method takes a JSON request body and
 * hands it, with its operation type, to process. process has one factory parse the JSON into a
 * request parameter and another pick the processor for the same operation. It then runs the
 * processor and wraps its code, message and data in a GenericServiceResult.
 */
package kd.macc.iba.faf.management.service;

import kd.bos.service.GenericServiceResult;
import kd.macc.iba.faf.management.bo.param.request.TaskParam;
import kd.macc.iba.faf.management.bo.result.TaskManagementResult;
import kd.macc.iba.faf.management.enums.TaskOptTypeEnum;
import kd.macc.iba.faf.management.enums.TaskResultCodeEnum;
import kd.macc.iba.faf.management.exec.processor.manage.TaskManagementProcessor;
import kd.macc.iba.faf.management.factory.TaskManagementProcessorFactory;
import kd.macc.iba.faf.management.factory.TaskParamFactory;

/**
 * @desc 取数任务管理服务（IBATaskManagementService）：JSON 请求交由对应操作的请求参数与处理器处理
 */
public class IBATaskManagementServiceImpl {

    public GenericServiceResult<Object> registerTask(String jsonData) {
        return process(TaskOptTypeEnum.REGISTER, jsonData);
    }

    public GenericServiceResult<Object> updateTaskStatus(String jsonData) {
        return process(TaskOptTypeEnum.UPDATE, jsonData);
    }

    public GenericServiceResult<Object> batchUpdateTaskStatus(String jsonData) {
        return process(TaskOptTypeEnum.BATCH_UPDATE, jsonData);
    }

    public GenericServiceResult<Object> queryTask(String jsonData) {
        return process(TaskOptTypeEnum.QUERY, jsonData);
    }

    private GenericServiceResult<Object> process(TaskOptTypeEnum taskOptTypeEnum, String jsonData) {
        // Parameter and processor come from the same operation type, so the processor receives the
        // request shape it expects.
        TaskParam param = TaskParamFactory.get(taskOptTypeEnum, jsonData);
        TaskManagementProcessor<TaskParam> processor = TaskManagementProcessorFactory.get(taskOptTypeEnum);
        TaskManagementResult result = processor.process(param);
        // Success means the code 200 exactly; TO_CONFIRM and the error codes all report false
        // while still passing on the code, message and any data.
        boolean success = TaskResultCodeEnum.SUCCESS.getCode().equals(result.getCode());
        return new GenericServiceResult<>(success, result.getCode(), result.getErrorMessage(), result.getData());
    }
}
