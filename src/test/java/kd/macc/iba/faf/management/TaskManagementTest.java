/*
 * Exercises task registration, status updates, querying and arrangement reporting against the data
 * store, which is reset before each test and seeded with two orgs, one analysis period and a code
 * rule for task bill numbers. One registration request for request id 9001, covering two
 * org/period pairs, is reused throughout. Each test registers that request, pushes sub-task
 * statuses through the helper or the batch service, and reads the task rows back by request id in
 * bill-number order. The last test writes to the task-arrangement record entity instead.
 */
package kd.macc.iba.faf.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.faf.datasync.mservice.TaskArrangeServiceHelper;
import kd.macc.iba.faf.datasync.mservice.TaskInstParams;
import kd.macc.iba.faf.datasync.mservice.TaskInstServiceHelper;
import kd.macc.iba.faf.management.service.IBATaskManagementServiceImpl;

class TaskManagementTest {

    /**
     * Both orgPeriodIds entries are what make one request yield two task rows. One test builds a
     * forced variant by replacing the exact text "'sync', 'taskExecType'", so that fragment must
     * stay as written.
     */
    private static final String REGISTER = "{'requestId': 9001, 'taskType': 'sync', 'anaModelId': '300', 'creatorId': 1,"
            + " 'businessKey': 'sync', 'taskExecType': 'manual',"
            + " 'orgPeriodIds': [{'orgId': 100, 'periodId': 200}, {'orgId': 101, 'periodId': 200}]}";

    @BeforeEach
    void data() {
        // Clearing the store lets bill numbers restart from the code rule's lastseq of 0, and lets
        // each repeat-registration check start with no existing tasks.
        DataStore.reset();
        save("bos_org", "{'id': 100, 'name': '华东公司'}", "{'id': 101, 'name': '华南公司'}");
        save("iba_analysisperiod", "{'id': 200, 'name': '2024年1期'}");
        // The code rule has prefix RW, a three-digit sequence and a last sequence of 0, so the
        // first test expects RW001 and RW002 for the two tasks.
        save("bos_coderule", "{'entity': 'iba_taskmanagement', 'prefix': 'RW', 'seqlength': 3, 'lastseq': 0}");
    }

    private static void save(String entity, String... records) {
        for (String record : records) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
            // Every JSON key is set as a property of the same name on the new object, so each key
            // in a record must be a field of the entity.
            JSON.parseObject(record).forEach(object::set);
            SaveServiceHelper.save(new DynamicObject[]{object});
        }
    }

    private static TaskInstParams params(String json) {
        TaskInstParams params = new TaskInstParams();
        params.putAll(JSON.parseObject(json));
        return params;
    }

    private static DynamicObjectCollection tasks() {
        // Rows are ordered by billno, and the tests read them by position, with index 0 for RW001
        // and index 1 for RW002.
        return QueryServiceHelper.query("iba_taskmanagement", "billno, org.name, execstatus, progress",
                new QFilter("requestid", "=", 9001L).toArray(), "billno");
    }

    @Test
    void registersOneTaskPerOrgPeriodAndBlocksARepeat() {
        GenericServiceResult<String> result = TaskInstServiceHelper.register(params(REGISTER));
        assertTrue(result.getSuccess(), result.getMessage());
        DynamicObjectCollection tasks = tasks();
        assertEquals(Arrays.asList("RW001", "RW002"), Arrays.asList(tasks.get(0).getString("billno"), tasks.get(1).getString("billno")));
        assertEquals("todo", tasks.get(0).getString("execstatus"));

        // Registering the same request again is expected to fail with code "401" and a message
        // naming the org and the period of a clashing task.
        GenericServiceResult<String> again = TaskInstServiceHelper.register(params(REGISTER));
        assertFalse(again.getSuccess());
        assertEquals("401", again.getCode());
        assertTrue(again.getMessage().contains("华东公司") && again.getMessage().contains("2024年1期"), again.getMessage());
    }

    @Test
    void finishedTaskAsksForConfirmationUnlessForced() {
        TaskInstServiceHelper.register(params(REGISTER));
        new IBATaskManagementServiceImpl().batchUpdateTaskStatus("{'requestId': 9001, 'subTaskCount': 1,"
                + " 'subTaskInfos': [{'subTaskIndex': 1, 'subTaskStatus': 'todo'}]}");
        new IBATaskManagementServiceImpl().batchUpdateTaskStatus("{'requestId': 9001, 'subTaskCount': 1,"
                + " 'subTaskInfos': [{'subTaskIndex': 1, 'subTaskStatus': 'succeed'}]}");
        assertEquals("succeed", tasks().get(1).getString("execstatus"));

        // Once a task has finished, re-registering is expected to return code TO_CONFIRM rather
        // than a plain refusal, and the same payload with 'force': true is expected to succeed.
        assertEquals("TO_CONFIRM", TaskInstServiceHelper.register(params(REGISTER)).getCode());
        assertTrue(TaskInstServiceHelper.register(params(REGISTER.replace("'sync', 'taskExecType'", "'sync', 'force': true, 'taskExecType'"))).getSuccess());
    }

    @Test
    void subTaskUpdatesRollProgressAndStatusUpToTheTask() {
        TaskInstServiceHelper.register(params(REGISTER));
        // This template targets the task of org 100 in period 200, which has two sub-tasks. %s
        // takes the sub-task list.
        String single = "{'requestId': 9001, 'orgId': 100, 'periodId': 200, 'subTaskCount': 2, 'subTaskInfos': [%s]}";
        TaskInstServiceHelper.update(params(String.format(single, "{'subTaskIndex': 1, 'subTaskStatus': 'todo'}")));
        TaskInstServiceHelper.update(params(String.format(single, "{'subTaskIndex': 1, 'subTaskStatus': 'processing'}")));
        assertEquals("processing", tasks().get(0).getString("execstatus"));
        TaskInstServiceHelper.update(params(String.format(single, "{'subTaskIndex': 1, 'subTaskStatus': 'succeed'}")));
        // One of the two sub-tasks has succeeded, so progress is expected as 1/2 with two decimals
        // and a percent sign: 50.00%.
        assertEquals("50.00%", tasks().get(0).getString("progress"));

        // This batch carries two entries for sub-task 2, the later one being failed with a
        // comment. Because it names only the request, both task rows are expected to end up
        // failed.
        GenericServiceResult<Object> batch = new IBATaskManagementServiceImpl().batchUpdateTaskStatus("{'requestId': 9001,"
                + " 'subTaskCount': 2, 'subTaskInfos': [{'subTaskIndex': 2, 'subTaskStatus': 'todo'}, {'subTaskIndex': 2, 'subTaskStatus': 'failed', 'subTaskComment': 'no data'}]}");
        assertTrue(batch.getSuccess(), batch.getMessage());
        assertEquals("failed", tasks().get(0).getString("execstatus"));
        assertEquals("failed", tasks().get(1).getString("execstatus"));

        // Index 3 is past the subTaskCount of 2, and the update is expected to be refused with
        // code "400".
        GenericServiceResult<String> badIndex = TaskInstServiceHelper.update(params(String.format(single, "{'subTaskIndex': 3, 'subTaskStatus': 'succeed'}")));
        assertEquals("400", badIndex.getCode());
    }

    @Test
    void queryNeedsAFilter() {
        TaskInstServiceHelper.register(params(REGISTER));
        IBATaskManagementServiceImpl service = new IBATaskManagementServiceImpl();
        // queryTask answers an array of rows. Filtering by request id matches both tasks, while an
        // orgPeriodIds entry with only orgId 101 matches one.
        assertEquals(2, ((DynamicObject[]) service.queryTask("{'requestId': 9001}").getData()).length);
        assertEquals(1, ((DynamicObject[]) service.queryTask("{'orgPeriodIds': [{'orgId': 101}]}").getData()).length);
        // A request with no filter at all is expected to be refused with code "400" and a fixed
        // message.
        GenericServiceResult<Object> refused = service.queryTask("{}");
        assertEquals("400", refused.getCode());
        assertEquals("查询请求参数不能全部为空。", refused.getMessage());
    }

    @Test
    void reportsToTheTaskArrangementService() {
        // The test calls taskFail and then subTaskNotify with a null first argument. It expects
        // exactly one arrangement record, whose action is taskFail.
        TaskArrangeServiceHelper.taskFail(7L, 9001L, "同步失败", true);
        TaskArrangeServiceHelper.subTaskNotify(null, 9001L);
        DynamicObjectCollection records = QueryServiceHelper.query("pa_taskarrange_record", "action, requestid", null);
        assertEquals(1, records.size());
        assertEquals("taskFail", records.get(0).getString("action"));
    }
}
