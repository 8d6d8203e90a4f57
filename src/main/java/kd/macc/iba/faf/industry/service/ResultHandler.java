/*
 * Callbacks for a batch run: handleResult stores fetched results using the existing-key set,
 * target entity and log, and handleError records one failed task.
 */
package kd.macc.iba.faf.industry.service;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 结果处理
 * @param <T> 任务类型
 * @param <R> 结果数据类型
 */
public interface ResultHandler<T,R> {
    void handleResult(List<R> result, Set<String> keySet, DynamicObject synData,DynamicObject synLog)throws IOException, InterruptedException;
    void handleError(T task,DynamicObject synLog);
}
