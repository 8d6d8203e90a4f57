/*
 * Maps each task operation type to its process handler and caches one handler per operation code
 * in a concurrent map. get rejects a null type, and computeIfAbsent calls create only on the first
 * request for a code. Later calls return that same instance, including
 * UpdateTaskManagementProcessor for UPDATE. create selects the class by switch and instantiates it
 * through its no-argument constructor. An unsupported type or a reflection failure is reported as
 * TaskInitException.
 */
package kd.macc.iba.faf.management.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.faf.management.enums.TaskOptTypeEnum;
import kd.macc.iba.faf.management.exception.TaskInitException;
import kd.macc.iba.faf.management.exec.processor.manage.BatchUpdateTaskManagementProcessor;
import kd.macc.iba.faf.management.exec.processor.manage.QueryTaskManagementProcessor;
import kd.macc.iba.faf.management.exec.processor.manage.RegisterTaskManagementProcessor;
import kd.macc.iba.faf.management.exec.processor.manage.TaskManagementProcessor;
import kd.macc.iba.faf.management.exec.processor.manage.UpdateTaskManagementProcessor;

/**
 * @desc 取数任务过程处理器工厂
 */
public class TaskManagementProcessorFactory {

    private static final Log logger = LogFactory.getLog(TaskManagementProcessorFactory.class);


    /**
     * Keyed by operation code and holding one shared processor per code, so a processor used from
     * several requests at once sees any fields it keeps changed by all of them.
     */
    private static final Map<String, TaskManagementProcessor> taskProcessorMap = new ConcurrentHashMap<>();

    public static <T extends TaskManagementProcessor> T get(TaskOptTypeEnum taskOptTypeEnum) throws TaskInitException {
        if (taskOptTypeEnum == null) {
            throw new TaskInitException(ResManager.loadKDString("[TaskManagementProcessorFactory] 任务操作类型枚举值不能为空。", "TaskManagementProcessorFactory_0", "macc-faf-business", new Object[0]));
        }
        String code = taskOptTypeEnum.getCode();
        // The returned instance is cast without a check to the caller's T, which must be the class
        // registered for this code.
        return (T) taskProcessorMap.computeIfAbsent(code, k -> create(taskOptTypeEnum));
    }

    private static  <T extends TaskManagementProcessor> T create(TaskOptTypeEnum taskOptTypeEnum) throws TaskInitException {
        Class<?> clazz;
        switch (taskOptTypeEnum) {
            case QUERY:
                clazz = QueryTaskManagementProcessor.class;
                break;

            case REGISTER:
                clazz = RegisterTaskManagementProcessor.class;
                break;

            case UPDATE:
                clazz = UpdateTaskManagementProcessor.class;
                break;

            case BATCH_UPDATE:
                clazz = BatchUpdateTaskManagementProcessor.class;
                break;

            default:
                throw new TaskInitException(String.format(ResManager.loadKDString("“TaskManagementProcessorFactory”不支持任务操作类型枚举值“%s”。", "TaskManagementProcessorFactory_1", "macc-faf-business", new Object[0]), taskOptTypeEnum.getCode()));
        }

        try {
            T processor = (T) clazz.newInstance();
            return processor;
        } catch (Exception ex) {
            // Instantiation errors such as a missing no-argument constructor end here, and the
            // cause appears only in this log entry because the rethrown exception carries just a
            // message.
            logger.error("[TaskManagementProcessorFactory] 初始化任务过程处理器对象失败", ex);
            throw new TaskInitException(ResManager.loadKDString("“TaskManagementProcessorFactory”初始化任务过程处理器对象失败。", "TaskManagementProcessorFactory_2", "macc-faf-business", new Object[0]));
        }
    }
}
