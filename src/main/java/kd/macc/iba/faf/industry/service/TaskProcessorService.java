package kd.macc.iba.faf.industry.service;

/**
 * 任务处理器接口
 * @param <T> 任务类型
 * @param <R> 返回结果
 */
public interface TaskProcessorService<T, R> {
    /**
     * 处理任务并返回结果
     */
    R processTask(T task) throws Exception;
}
