/*
 * Runs many tasks in parallel and saves their results in batches. executeBatch submits one
 * TaskRunnable per task to the request pool and one ResultRunnable to the insert pool. Producers
 * queue non-null results and always count down a shared latch. The consumer drains the queue into
 * buffers of up to 500 for the result handler until the latch is zero and the queue is empty. When
 * the consumer ends it shuts both pools, so one instance serves a single executeBatch call.
 */
package kd.macc.iba.faf.industry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.macc.iba.faf.industry.service.ResultHandler;
import kd.macc.iba.faf.industry.service.TaskProcessorService;

public class GenericBatchProcessor<T, R> {
    private static final Log log = LogFactory.getLog(GenericBatchProcessor.class);
    // 请求线程池与入库线程池分开
    private  final ExecutorService requestPool;
    private  final ExecutorService insertPool;
    private  final TaskProcessorService<T, R> taskProcessor;
    private  final ResultHandler<T, R> resultHandler;
    private  final int maxRetries;

    public static class Builder<T, R> {
        /**
         * At least 30 request threads; on a 64-core machine this is 63.
         */
        private final int requestThreads = Math.max(30, Runtime.getRuntime().availableProcessors() - 1);
        private final int insertThreads = 20;

        /**
         * Both pools are created with the Builder, so their thread factories capture the request
         * context of the thread that creates the Builder.
         */
        private ExecutorService requestPool = Executors.newFixedThreadPool(requestThreads,new ContextAwareThreadFactory());
        private ExecutorService insertPool = Executors.newFixedThreadPool(insertThreads,new ContextAwareThreadFactory());
        private TaskProcessorService<T, R> taskProcessor;
        private ResultHandler<T, R> resultHandler;
        private int maxRetries = 3;

        public Builder<T, R> taskProcessor(TaskProcessorService<T, R> processor) {
            this.taskProcessor = processor;
            return this;
        }

        public Builder<T, R> resultHandler(ResultHandler<T, R> handler) {
            this.resultHandler = handler;
            return this;
        }

        public Builder<T, R> maxRetries(int maxRetries) {
            this.maxRetries = maxRetries;
            return this;
        }

        public GenericBatchProcessor<T, R> build() {
            // The wrapped pools replace the raw ones before the constructor copies them, so the
            // processor holds only the wrapped pools.
            requestPool = ThreadLifeCycleManager.wrapExecutorService(requestPool);
            insertPool = ThreadLifeCycleManager.wrapExecutorService(insertPool);
            return new GenericBatchProcessor<>(this);
        }
    }

    private GenericBatchProcessor(Builder<T, R> builder) {
        this.requestPool = builder.requestPool;
        this.insertPool = builder.insertPool;
        this.taskProcessor = builder.taskProcessor;
        this.resultHandler = builder.resultHandler;
        this.maxRetries = builder.maxRetries;
    }

    /**
     * Returns once everything is submitted, without waiting for results. With an empty task list
     * the latch starts at zero and the consumer stops after its first poll.
     */
    public void executeBatch(List<T> tasks, Set<String> keySet, DynamicObject synData,DynamicObject logBill) {
                BlockingQueue<R> resultQueue = new LinkedBlockingQueue<>();
                CountDownLatch taskLatch = new CountDownLatch(tasks.size());
                // 提交数据请求任务（多线程）
                for (T task : tasks) {
                    requestPool.submit(new TaskRunnable(task, resultQueue, taskLatch,logBill));
                }

                // 提交消费者线程
                insertPool.submit(new ResultRunnable(resultQueue, taskLatch, keySet, synData,logBill));

    }

    private class TaskRunnable implements Runnable {
        private final T task;
        private final BlockingQueue<R> resultQueue;
        private final CountDownLatch taskLatch;
        private final DynamicObject logBill;

        TaskRunnable(T task, BlockingQueue<R> resultQueue, CountDownLatch taskLatch,DynamicObject logBill) {
            this.task = task;
            this.resultQueue = resultQueue;
            this.taskLatch = taskLatch;
            this.logBill = logBill;
        }

        @Override
        public void run() {
            try {
                // A null result is not queued, but the latch still counts down in finally, so the
                // consumer never waits on a task that produced nothing or failed.
                R result = executeWithRetry(task, maxRetries);
                if (result != null) {
                    resultQueue.put(result);
                }
            } catch (Exception e) {
                log.error("多线程报错信息：", e);
                // Any exception left after retries, including a final timeout, reaches handleError
                // with the task and logBill.
                resultHandler.handleError(task,logBill);
            } finally {
                taskLatch.countDown();
            }
        }
    }

    private class ResultRunnable implements Runnable {
        private final BlockingQueue<R> resultQueue;
        private final CountDownLatch taskLatch;
        private final Set<String> keySet;
        private final DynamicObject synData;
        private final DynamicObject logBill;

        ResultRunnable(BlockingQueue<R> resultQueue, CountDownLatch taskLatch,
                       Set<String> keySet, DynamicObject synData, DynamicObject logBill) {
            this.resultQueue = resultQueue;
            this.taskLatch = taskLatch;
            this.keySet = keySet;
            this.synData = synData;
            this.logBill = logBill;
        }

        @Override
        public void run() {
            final int BATCH_SIZE = 500;
            List<R> buffer = new ArrayList<>(BATCH_SIZE);
            try {
                do {
                    // The timed poll lets the loop recheck the latch every 100 ms instead of
                    // blocking on an empty queue.
                    R result = resultQueue.poll(100, TimeUnit.MILLISECONDS);
                    if (result != null) {
                        buffer.add(result);
                    }

                    // 满一批或所有任务结束时提交
                    if (buffer.size() >= BATCH_SIZE ||
                            (taskLatch.getCount() == 0 && !buffer.isEmpty())) {

                        // The handler gets a copy, so clearing the buffer next cannot change the
                        // list it received.
                        processBuffer(new ArrayList<>(buffer), keySet, synData, logBill);
                        // 安全快速清空（避免迭代器删除）
                        buffer.clear();
                    }
                } while (taskLatch.getCount() != 0 || !resultQueue.isEmpty());

                // 处理最后不足一批的数据
                if (!buffer.isEmpty()) {
                    processBuffer(buffer, keySet, synData, logBill);
                }
            } catch (InterruptedException e) {
                log.error("消费线程报错:", e);
                Thread.currentThread().interrupt();
                // 中断时保存未处理数据
                if (!buffer.isEmpty()) {
                    processBuffer(buffer, keySet, synData, logBill);
                }
            } finally {
                // 关闭线程池
                shutdownPools();
            }
        }

        // 统一处理逻辑
        private void processBuffer(List<R> buffer, Set<String> keySet,
                                   DynamicObject synData, DynamicObject logBill) {
            // Handler exceptions are logged and swallowed so one failing batch does not stop the
            // consumer; that batch is not retried.
            try {
                // 一次性提交
                resultHandler.handleResult(buffer, keySet, synData, logBill);
            } catch (Exception e) {
                log.error("结果处理异常", e);
            }
        }
    }

    /**
     * Both pools first stop taking new tasks. The request pool then gets 120 seconds to finish
     * before shutdownNow is called; the insert pool ends with the consumer that calls this.
     */
    private void shutdownPools() {
        requestPool.shutdown();
        insertPool.shutdown();
        try {
            if (!requestPool.awaitTermination(120, TimeUnit.SECONDS)) {
                requestPool.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            requestPool.shutdownNow();
            insertPool.shutdownNow();
        }
    }

    /**
     * Only TimeoutException is retried; other exceptions propagate at once. With maxRetries 3
     * there are up to four attempts with waits of 2, 4 and 8 seconds, and the fourth timeout is
     * rethrown. A negative maxRetries skips the loop and returns null without calling the
     * processor.
     */
    private R executeWithRetry(T task, int maxRetries) throws Exception {
        int retry = 0;
        while (retry <= maxRetries) {
            try {
                return taskProcessor.processTask(task);
            } catch (TimeoutException e) {
                if (++retry > maxRetries) {
                    throw e;
                }
                // 指数退避
                exponentialBackoff(retry);
            }
        }
        return null;
    }

    private void exponentialBackoff(int retryCount) {
        try {
            // The delay is 1000 ms times 2 to the retry count, so retry 2 waits 4000 ms. An
            // interrupt ends the wait early, restores the flag and lets the next attempt run.
            long delay = (long) (1000 * Math.pow(2, retryCount));
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

}
