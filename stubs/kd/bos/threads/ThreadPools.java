/*
 * Stand-in for the platform's thread pools (kd.bos.threads.ThreadPools). executeOnce runs the task
 * on a new thread that carries the caller's request context; the process waits for it before it
 * ends.
 */
package kd.bos.threads;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {

    private static final Log logger = LogFactory.getLog(ThreadPools.class);

    public static void executeOnce(String name, Runnable task) {
        RequestContext context = RequestContext.get();
        Thread thread = new Thread(() -> {
            RequestContext.set(context);
            try {
                task.run();
            } catch (Throwable e) {
                logger.error("thread " + name + " failed", e);
            }
        }, name);
        thread.start();
    }

    /**
     * A pool that makes threads as tasks come and ends idle ones; its threads are daemons, so an idle
     * pool keeps no process alive.
     */
    public static ThreadPool newCachedThreadPool(String name, String appId) {
        return new ThreadPool(java.util.concurrent.Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        }));
    }
}
