/*
 * Scheduled job that refreshes risk overdue durations by delegating entirely to
 * RiskHelper.batchUpdateOverDue and logging before and after the call; the request context and the
 * parameter map are never read.
 */
package kd.macc.iba.rsa.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.macc.iba.rsa.helper.RiskHelper;

/**
 * 风险逾期时长定时更新
 *
 */
public class IBARiskOverDueTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(IBARiskOverDueTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("[DATA-RSA] IBARiskOverDueTask execute success!");
        // Takes no arguments, so every run does the same batch update whatever parameters the
        // schedule passes.
        RiskHelper.batchUpdateOverDue();
        logger.info("[DATA-RSA] IBARiskOverDueTask update risk sucess!");
    }
}
