package kd.macc.iba.faf.management.helper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @desc 任务分发：任务操作成功后，由处理器按需触发
 */
public class TaskDistributor {

    private static final Log logger = LogFactory.getLog(TaskDistributor.class);

    private static final TaskDistributor distributor = new TaskDistributor();

    private TaskDistributor() {
    }

    public static TaskDistributor getInstance() {
        return distributor;
    }

    /**
     * No processor asks for distribution yet (each isTriggerDistribute answers false), so a request
     * is only logged.
     */
    public void triggerTaskDistribute() {
        logger.info("[TaskDistributor] 任务分发请求");
    }
}
