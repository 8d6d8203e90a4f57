/*
 * Stand-in for the platform's thread lifecycle manager (kd.bos.thread.ThreadLifeCycleManager):
 * it keeps the executors handed to wrapExecutorService, which run their tasks as given, so that
 * the platform's side (the start, a test) can wait until they have been shut down and finished.
 */
package kd.bos.thread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class ThreadLifeCycleManager {

    private static final List<ExecutorService> EXECUTORS = new CopyOnWriteArrayList<>();

    public static ExecutorService wrapExecutorService(ExecutorService executor) {
        EXECUTORS.add(executor);
        return executor;
    }

    /**
     * Waits until every executor wrapped so far has been shut down and has finished its tasks, at
     * most the given time in all; true when all have. Finished executors are forgotten.
     */
    public static boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        for (ExecutorService executor : EXECUTORS) {
            if (!executor.awaitTermination(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS)) {
                return false;
            }
            EXECUTORS.remove(executor);
        }
        return true;
    }
}
