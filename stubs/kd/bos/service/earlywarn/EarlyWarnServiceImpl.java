/*
 * Stand-in for the platform's early-warning service ("EarlyWarnService", called through
 * DispatchServiceHelper.invokeBOSService): execute runs a schedule once. It reads the schedule's
 * early-warning object (bos_earlywarn: name, entity, receivers as text), counts the records of the
 * watched entity, prints the warning as a chat client would show a notice, adds the count to the
 * run's log and answers SUCCESS; a missing schedule or object answers FAILURE.
 */
package kd.bos.service.earlywarn;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class EarlyWarnServiceImpl {

    public EarlyWarnServiceResult execute(String scheduleId, String operationType, String logId) {
        DynamicObject schedule = QueryServiceHelper.queryOne("bos_warnschedule", "id,name,earlywarn",
            new QFilter("id", "=", Long.parseLong(scheduleId)).toArray());
        if (schedule == null) {
            return new EarlyWarnServiceResult(EarlyWarnServiceResult.Status.FAILURE, "no schedule " + scheduleId);
        }
        DynamicObject warn = QueryServiceHelper.queryOne("bos_earlywarn", "id,name,entity,receivers",
            new QFilter("id", "=", schedule.getLong("earlywarn")).toArray());
        if (warn == null) {
            return new EarlyWarnServiceResult(EarlyWarnServiceResult.Status.FAILURE, "no early-warning object");
        }
        String entity = warn.getString("entity");
        int count = QueryServiceHelper.query(entity, "id", null).size();
        String message = warn.getString("name") + ": " + count + " " + entity + " records";
        System.out.println("[early warning " + schedule.getString("name") + " -> " + warn.getString("receivers") + "] " + message);
        DynamicObject log = BusinessDataServiceHelper.loadSingle(Long.parseLong(logId), "bos_warnlog");
        if (log != null) {
            DynamicObjectCollection lines = log.getDynamicObjectCollection("entryentity");
            DynamicObject line = lines.addNew();
            line.set("title", operationType);
            line.set("content", message);
            line.set("logtime", new java.util.Date());
            SaveServiceHelper.save(new DynamicObject[]{log});
        }
        return new EarlyWarnServiceResult(EarlyWarnServiceResult.Status.SUCCESS, message);
    }
}
