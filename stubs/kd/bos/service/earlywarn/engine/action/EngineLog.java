/*
 * Stand-in for the platform's early-warning engine log (kd.bos.service.earlywarn.engine.action.EngineLog):
 * a bos_warnlog record of one run of a schedule (schedule, optype, status, begintime, endtime) with a
 * line (entry "entryentity": title, content, logtime) for each logNow.
 */
package kd.bos.service.earlywarn.engine.action;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.log.WarnScheduleOperationType;
import kd.bos.entity.earlywarn.log.WarnScheduleStatus;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class EngineLog {

    private final DynamicObject log;

    private EngineLog(DynamicObject log) {
        this.log = log;
    }

    public static EngineLog getInstance(String scheduleId, WarnScheduleOperationType type) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_warnlog");
        log.set("schedule", scheduleId);
        log.set("optype", type.toString());
        log.set("status", WarnScheduleStatus.Running.toString());
        log.set("begintime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
        return new EngineLog(log);
    }

    public String getEarlyWarnLogId() {
        return String.valueOf(log.getPkValue());
    }

    public void logNow(String title, String content) {
        DynamicObject current = BusinessDataServiceHelper.loadSingle(log.getPkValue(), "bos_warnlog");
        DynamicObjectCollection lines = current.getDynamicObjectCollection("entryentity");
        DynamicObject line = lines.addNew();
        line.set("title", title);
        line.set("content", content);
        line.set("logtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{current});
    }

    public void end(WarnScheduleStatus status) {
        DynamicObject current = BusinessDataServiceHelper.loadSingle(log.getPkValue(), "bos_warnlog");
        current.set("status", status.toString());
        current.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{current});
    }
}
