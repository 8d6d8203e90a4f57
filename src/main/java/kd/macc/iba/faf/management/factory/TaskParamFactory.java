/*
 * Builds the request parameter object for a task operation from JSON text. get rejects a null type
 * and passes the call to create. create picks the param class by switch, then either deserializes
 * the JSON into it with SerializationUtils.fromJsonString or, for null or blank text, returns a
 * default-constructed instance. Unlike the executor and processor factories nothing is cached, so
 * each call yields a new object.
 */
package kd.macc.iba.faf.management.factory;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.faf.management.bo.param.request.BatchUpdateTaskParam;
import kd.macc.iba.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.iba.faf.management.bo.param.request.RegisterTaskParam;
import kd.macc.iba.faf.management.bo.param.request.TaskParam;
import kd.macc.iba.faf.management.bo.param.request.UpdateTaskParam;
import kd.macc.iba.faf.management.enums.TaskOptTypeEnum;
import kd.macc.iba.faf.management.exception.TaskInitException;

/**
 * @desc 取数任务请求参数工厂
 */
public class TaskParamFactory {

    private static final Log logger = LogFactory.getLog(TaskParamFactory.class);

    public static <T extends TaskParam> T get(TaskOptTypeEnum taskOptTypeEnum, String jsonData) throws TaskInitException {
        if (taskOptTypeEnum == null) {
            throw new TaskInitException(ResManager.loadKDString("[TaskParamFactory] 任务操作类型枚举值不能为空。", "TaskParamFactory_0", "macc-faf-business", new Object[0]));
        }
        return create(taskOptTypeEnum, jsonData);
    }

    private static  <T extends TaskParam> T create(TaskOptTypeEnum taskOptTypeEnum, String jsonData) throws TaskInitException {
        Class<?> clazz;
        // A type outside the four cases fails here, before any JSON is read.
        switch (taskOptTypeEnum) {
            case QUERY:
                clazz = QueryTaskParam.class;
                break;

            case REGISTER:
                clazz = RegisterTaskParam.class;
                break;

            case UPDATE:
                clazz = UpdateTaskParam.class;
                break;

            case BATCH_UPDATE:
                clazz = BatchUpdateTaskParam.class;
                break;

            default:
                throw new TaskInitException(String.format(ResManager.loadKDString("“TaskParamFactory”任务操作类型枚举值“%s”不存在。", "TaskParamFactory_1", "macc-faf-business", new Object[0]), taskOptTypeEnum.getCode()));
        }

        try {
            T param;
            // A null, empty or whitespace-only string gives an object whose fields keep their
            // default values instead of an error.
            if(StringUtils.isBlank(jsonData)){
                param = (T) clazz.newInstance();
            }
            else{
                param = (T)SerializationUtils.fromJsonString(jsonData, clazz);
            }
            return param;
        } catch (Exception ex) {
            // Malformed JSON and reflection failures both end here, and the cause is only in the
            // log because the thrown TaskInitException is built from a message alone.
            logger.error("[TaskParamFactory] 初始化任务参数对象失败", ex);
            throw new TaskInitException(ResManager.loadKDString("[TaskParamFactory] 初始化任务参数对象失败。", "TaskParamFactory_2", "macc-faf-business", new Object[0]));
        }
    }
}
