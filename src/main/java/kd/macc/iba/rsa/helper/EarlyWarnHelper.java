/*
 * Runs one fixed risk early-warning schedule on demand and records the run in the early-warning
 * engine log. It first checks, in order, that the schedule id exists, that its metadata loads, and
 * that the early-warn object it refers to exists, and throws a KDBizException at the first check
 * that fails. It then opens a manual-run engine log and calls the remote EarlyWarnService
 * "execute" method with the schedule id, the run type and the log id. The log is closed as Success
 * only when the returned status is SUCCESS. Any exception inside the run closes the log as Failure
 * and is rethrown wrapped as a system-error KDBizException.
 */
package kd.macc.iba.rsa.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.earlywarn.log.WarnScheduleOperationType;
import kd.bos.entity.earlywarn.log.WarnScheduleStatus;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.earlywarn.warn.EarlyWarnReader;
import kd.bos.metadata.earlywarn.warnschedule.WarnScheduleMetadata;
import kd.bos.metadata.earlywarn.warnschedule.WarnScheduleReader;
import kd.bos.service.earlywarn.EarlyWarnServiceResult;
import kd.bos.service.earlywarn.engine.action.EngineLog;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.earlywarn.WarnScheduleMetaServiceHelper;

/**
 * @ClassName: EarlyWarnHelper
 * @Description: 触发预警设置帮助类
 */
public class EarlyWarnHelper {

    private static final Log logger = LogFactory.getLog(EarlyWarnHelper.class);
    /**
     * This is the method name passed to the remote EarlyWarnService call.
     */
    private static final String KEY_EXECUTE = "execute";

    private EarlyWarnHelper(){

    }

    /**
     * 手工执行风险预警设置
     *
     * @return EarlyWarnServiceResult
     */
    public static EarlyWarnServiceResult execute() {
        // 对应的风险预警监控方案id
        String earlyWarnSchemeId = "2291469257290237952";

        // 判断风险预警监控方案是否存在或被删除
        if (!WarnScheduleReader.idExists(earlyWarnSchemeId)) {
            logger.error("[DATA-RSA] RiskEvent WarnSchedule notExists");
            throw new KDBizException(ResManager.loadKDString("风险预警监控方案不存在或被删除！", "EarlyWarnHelper_0", "data-rsa-core"));
        }

        // 根据id读取预警监控方案的元数据
        WarnScheduleMetadata warnScheduleMetadata = WarnScheduleMetaServiceHelper.loadMetaById(earlyWarnSchemeId, false);
        // The id check above can pass while the metadata still fails to load, so this null case is
        // handled separately, with the same message.
        if (warnScheduleMetadata == null) {
            logger.error("[DATA-RSA] RiskEvent WarnSchedule is notExists");
            throw new KDBizException(ResManager.loadKDString("风险预警监控方案不存在或被删除！", "EarlyWarnHelper_0", "data-rsa-core"));
        }

        // 通过预警方案元数据获取预警id
        String earlyWarnId = warnScheduleMetadata.getWarnSchedule().getEarlyWarnId();

        // 预警方案中业务预警对象(业务对象表单)不存在或被删除
        if (!EarlyWarnReader.idExists(earlyWarnId)) {
            logger.error("[DATA-RSA] RiskEvent WarnSchedule is notExists");
            throw new KDBizException(ResManager.loadKDString("风险预警监控方案中业务预警对象不存在或被删除！", "EarlyWarnHelper_1", "data-rsa-core"));
        }

        // The engine log is created before the remote call so that its id can be passed in, which
        // lets the service write to the same log entry.
        EngineLog engineLog = EngineLog.getInstance(earlyWarnSchemeId, WarnScheduleOperationType.Manual);
        try{
            engineLog.logNow(ResManager.loadKDString("手工执行", "EarlyWarnHelper_2", "data-rsa-core"),
                    ResManager.loadKDString("风险预警监控方案手工执行开始", "EarlyWarnHelper_3", "data-rsa-core"));

            logger.info("[DATA-RSA] RiskEvent WarnSchedule invokeBOSService begin");

            // 调用手工执行风险预警监控方案的远程服务
            Object earlyWarnServiceResultObj = DispatchServiceHelper.invokeBOSService("iba", "EarlyWarnService", KEY_EXECUTE,
                    new Object[]{
                            earlyWarnSchemeId, WarnScheduleOperationType.Manual.toString(), engineLog.getEarlyWarnLogId()
                    });
            // The untyped remote result is cast directly. A null or non-matching result fails
            // inside the try and ends up in the catch below.
            EarlyWarnServiceResult earlyWarnServiceResult = (EarlyWarnServiceResult) earlyWarnServiceResultObj;

            engineLog.logNow(ResManager.loadKDString("手工执行", "EarlyWarnHelper_2", "data-rsa-core"),
                    ResManager.loadKDString("风险预警监控方案手工执行结束", "EarlyWarnHelper_4", "data-rsa-core"));

            logger.info("[DATA-RSA] RiskEvent WarnSchedule invokeBOSService end");

            EarlyWarnServiceResult.Status status = earlyWarnServiceResult.getStatus();
            // Any status other than SUCCESS is recorded as Failure, but the result is still
            // returned to the caller rather than thrown.
            if (EarlyWarnServiceResult.Status.SUCCESS == status){
                engineLog.end(WarnScheduleStatus.Success);
            } else {
                engineLog.end(WarnScheduleStatus.Failure);
            }

            return earlyWarnServiceResult;
        }
        catch (Exception e){
            // The log is closed as Failure before rethrowing, so a failed call never leaves the
            // run without an end status.
            engineLog.end(WarnScheduleStatus.Failure);
            logger.error("[DATA-RSA] RiskEvent WarnSchedule invokeBOSService EarlyWarnService error!", e);
            throw new KDBizException(e, BosErrorCode.systemError, ResManager.loadKDString("调用预警远程服务接口异常", "EarlyWarnHelper_5", "data-rsa-core"));
        }
    }
}
