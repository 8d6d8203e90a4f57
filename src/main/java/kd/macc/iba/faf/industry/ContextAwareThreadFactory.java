/*
 * Makes threads that run each task under the request context captured when the factory was
 * constructed. The context is cleared in finally when the task ends, even if it throws, and a null
 * captured context is never set.
 */
package kd.macc.iba.faf.industry;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import kd.bos.context.RequestContext;

import org.jetbrains.annotations.NotNull;

public class ContextAwareThreadFactory implements ThreadFactory {
    private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    private final RequestContext parentContext = RequestContext.get();
    @Override
    public Thread newThread(@NotNull Runnable r) {
        return defaultFactory.newThread(() -> {
            // 在新线程中重新设置上下文
            if (parentContext != null) {
                RequestContext.set(parentContext);
            }
            try {
                r.run();
            } finally {
                // 清理线程上下文
                RequestContext.set(null);
            }
        });
    }

}
