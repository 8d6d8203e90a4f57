/*
 * Scheduled job that runs every pending index subscription's question through the GPT chat service
 * in parallel. execute loads the pending tasks, submits one job per subscription to a shared
 * cached pool, and then waits on every future, so the scheduler call returns only after all jobs
 * finish. Each job sets up a batch request context for the subscription's chat user and org,
 * records the question, and runs it with its stored workflow parameters through executeProcess. A
 * job's failures are logged and swallowed, so one subscription cannot stop the others.
 */
package kd.macc.iba.indexsubscription;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.macc.iba.diagnosis.chat.GptChatServiceImpl;
import kd.macc.iba.diagnosis.chat.IGptChatService;

public class SubscriptionScanTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(SubscriptionScanTask.class);
    /**
     * volatile lets the double-checked initialisation publish a fully built pool to every thread
     * that reads it.
     */
    private static volatile ThreadPool THREADPOOL;

    /**
     * 获取线程池
     *
     * @return ThreadPool
     */
    private static ThreadPool getThreadPool() {
        // The pool is created lazily once per class loading and reused by later runs; the lock is
        // taken only while the field is still null.
        if (THREADPOOL == null) {
            synchronized (SubscriptionScanTask.class) {
                if (THREADPOOL == null) {
                    THREADPOOL = ThreadPools.newCachedThreadPool("SubscriptionScanTaskPool", "iba");
                }
            }
        }
        return THREADPOOL;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info("macc-iba, 任务调度开始执行订阅任务");
        List<DynamicObject> tasks = IndexSubscriptionHelper.getPendingSubscriptionTasks();
        // Worker threads append to this list concurrently, hence the synchronized wrapper; it
        // feeds only the final log line.
        List<String> questions = Collections.synchronizedList(new ArrayList<>(tasks.size()));
        ThreadPool threadPool = getThreadPool();
        List<Future<?>> futures = new ArrayList<>(tasks.size());
        IGptChatService gptChatService = new GptChatServiceImpl();
        for (DynamicObject dy : tasks) {
            futures.add(threadPool.submit(() -> {
                try {
                    String chatUserId = dy.getString("chatuser.id");
                    long chatUserOrgId = dy.getLong("chatuserorg.id");
                    // Each worker builds its own context from the scheduler's tenant and account
                    // plus the subscription's chat user and org. This has to happen before
                    // executeProcess so that the chat runs as that user.
                    RequestContextCreator.createBatch(requestContext.getTenantId(),
                            requestContext.getAccountId(), String.valueOf(chatUserId),
                            chatUserOrgId, null,
                            true);
                    String userInput = dy.getString("subscribequestion_tag");
                    // The question is recorded before the parameters are parsed, so the final log
                    // also lists questions whose processing later failed.
                    questions.add(userInput);
                    // workflowparam_tag holds a JSON object whose values are read as strings.
                    Map<String, String> inputParams = JSON.parseObject(dy.getString("workflowparam_tag"),
                            new TypeReference<Map<String, String>>() {
                            }, new Feature[0]);
                    gptChatService.executeProcess(userInput, inputParams);
                } catch (Throwable e) {
                    log.error("子线程任务执行异常：", e);
                }
                return null;
            }));
        }
        // The futures are joined in submission order. Each job catches its own Throwable, so an
        // exception here comes from the waiting itself, such as an interruption.
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (Exception e) {
                log.warn("子任务执行异常: {}", e.getMessage(), e);
            }
        }
        log.info("macc-iba, 任务调度已执行订阅任务：[{}]", JSON.toJSONString(questions));
    }
}
