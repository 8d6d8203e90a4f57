/*
 * Maps each task operation type to its executor class and keeps one executor per operation code
 * for as long as the class is loaded. get rejects a null type, then calls computeIfAbsent on a
 * concurrent map, so create runs only when that code has no cached executor yet. create chooses
 * the class with a switch and builds it through its no-argument constructor. A type outside QUERY,
 * REGISTER, UPDATE and BATCH_UPDATE, or a failed instantiation, ends in TaskInitException.
 */
package kd.macc.iba.faf.management.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.faf.management.enums.TaskOptTypeEnum;
import kd.macc.iba.faf.management.exception.TaskInitException;
import kd.macc.iba.faf.management.exec.executor.BatchUpdateTaskManagementExecutor;
import kd.macc.iba.faf.management.exec.executor.QueryTaskManagementExecutor;
import kd.macc.iba.faf.management.exec.executor.RegisterTaskManagementExecutor;
import kd.macc.iba.faf.management.exec.executor.TaskManagementExecutor;
import kd.macc.iba.faf.management.exec.executor.UpdateTaskManagementExecutor;

/**
 * @desc 取数任务执行器工厂
 */
public class TaskManagementExecutorFactory {
    
    private static final Log logger = LogFactory.getLog(TaskManagementExecutorFactory.class);


    /**
     * The map is keyed by TaskOptTypeEnum code, and every caller asking for the same code gets the
     * same executor object, so any state an executor holds is shared between callers.
     */
    private static final Map<String, TaskManagementExecutor> taskExecutorMap = new ConcurrentHashMap<>();

    public static <T extends TaskManagementExecutor> T get(TaskOptTypeEnum taskOptTypeEnum) throws TaskInitException {
        if (taskOptTypeEnum == null) {
            throw new TaskInitException(ResManager.loadKDString("[TaskManagementExecutorFactory] 任务操作类型枚举值不能为空。", "TaskManagementExecutorFactory_0", "macc-faf-business", new Object[0]));
        }
        String code = taskOptTypeEnum.getCode();
        // The cast is unchecked, so the T the caller expects must match the class create picked
        // for this code, or a ClassCastException appears at the call site.
        return (T) taskExecutorMap.computeIfAbsent(code, k -> create(taskOptTypeEnum));
    }

    private static  <T extends TaskManagementExecutor> T create(TaskOptTypeEnum taskOptTypeEnum) throws TaskInitException {
        Class<?> clazz;
        switch (taskOptTypeEnum) {
            case QUERY:
                clazz = QueryTaskManagementExecutor.class;
                break;

            case REGISTER:
                clazz = RegisterTaskManagementExecutor.class;
                break;

            case UPDATE:
                clazz = UpdateTaskManagementExecutor.class;
                break;

            case BATCH_UPDATE:
                clazz = BatchUpdateTaskManagementExecutor.class;
                break;

            default:
                throw new TaskInitException(String.format(ResManager.loadKDString("“TaskManagementExecutorFactory”不支持任务操作类型枚举值“%s”。", "TaskManagementExecutorFactory_1", "macc-faf-business", new Object[0]), taskOptTypeEnum.getCode()));
        }

        try {
            T executor = (T) clazz.newInstance();
            return executor;
        } catch (Exception ex) {
            // The reflection error is logged with its cause here because the TaskInitException
            // thrown next is built from a message alone.
            logger.error("[TaskManagementExecutorFactory] 初始化任务执行器对象失败", ex);
            throw new TaskInitException(ResManager.loadKDString("“TaskManagementExecutorFactory”初始化任务执行器对象失败。", "TaskManagementExecutorFactory_2", "macc-faf-business", new Object[0]));
        }
    }
}
