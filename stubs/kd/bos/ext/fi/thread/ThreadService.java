/*
 * Stand-in for the platform's background task runner (kd.bos.ext.fi.thread.ThreadService): each
 * task runs on a new thread of this process with the caller's request context.
 */
package kd.bos.ext.fi.thread;

import kd.bos.context.RequestContext;

public class ThreadService {

    public static void execute(Runnable task, TaskType type, RequestContext context) {
        Thread thread = new Thread(() -> {
            RequestContext.set(context);
            task.run();
        }, "iba-" + type.name().toLowerCase());
        thread.start();
    }
}
