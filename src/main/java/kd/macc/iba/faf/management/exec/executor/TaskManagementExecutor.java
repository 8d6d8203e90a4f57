package kd.macc.iba.faf.management.exec.executor;

/**
 * 任务管理模块的执行者接口，用于处理不同的业务请求
 *
 **/
public abstract class TaskManagementExecutor<P> {

    /**
     * 处理业务请求
     * @return  返回执行结果信息。操作执行时可以返回null，查询操作返回查询结果
     */
    public abstract Object execute(P params);

}
