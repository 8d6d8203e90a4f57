package kd.macc.iba.faf.datasync;

import static kd.macc.iba.faf.datasync.DataSyncTestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.TestData;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;

/**
 * Job 5.1: SyncDataExecutor.sync extracts the sales-bill and GL-balance schemas of model salesmodel
 * for two orgs and a period into the detail table, summarizes it and finishes the org-period tasks.
 */
class SyncDataExecutorTest {

    @Test
    void syncFillsDetailAndSummaryAndASecondRunReplaces() throws InterruptedException {
        load();
        assertEquals("summarySuccess", sync(request(false, JAN, EAST, SOUTH)));

        // GL: cash balances only (condition account.number like '1%'), the revenue balance row is zero
        assertEquals("{100001/120002/140001=1150, 100001/120002/140002=0,50,100, 100002/120002/140001=580,"
                + " 100002/120002/140002=80}", rows("iba_dynsales_d", false).toString());
        // one summary row per dimension combination; the year-to-date measure starts the year
        assertEquals("{100001/120002/140001=1150 1150, 100001/120002/140002=150 150, 100002/120002/140001=580 580,"
                + " 100002/120002/140002=80 80}", rows("iba_dynsales", true).toString());
        assertEquals("[RW00001 succeed 100.00% 3, RW00002 succeed 100.00% 3]", tasks());

        // a repeat is refused until forced; forced, it replaces the period's data but an imported (and summarized) row
        assertEquals("TO_CONFIRM_YesNo", sync(request(false, JAN, EAST, SOUTH)));
        DB.execute(DBRoute.of("fias"), "INSERT INTO t_iba_dynsales_d (fid, forg, fperiod, faccount, famount, fytdamount, fdimhash,"
                + " foperationstatus, fcollectstatus, fdatastatus, fimportbatch) VALUES (990001, ?, ?, ?, 30, 0, ' ', 1, 0, 0, 'IMP-1')",
                new Object[]{EAST, JAN, REVENUE});
        assertEquals("summarySuccess", sync(request(true, JAN, EAST, SOUTH)));
        assertEquals(7, QueryServiceHelper.query("iba_dynsales_d", "id", null).size());
        assertEquals("{100001/120002/140001=1150 1150, 100001/120002/140002=180 180, 100002/120002/140001=580 580,"
                + " 100002/120002/140002=80 80}", rows("iba_dynsales", true).toString());
    }

    @Test
    void syncReadsABcmSourceThroughTheOlapCube() throws InterruptedException {
        // datasync-bcm: schema SC-BCM reads cube CUBE1's Account=REVB cells for entities E01, S01 in M01 into amount
        TestData.load("/datasync", "/datasync-bcm");
        ModelBusinessDynamic.create(MODEL).createTable();
        assertEquals("summarySuccess", sync(request(false, JAN, EAST, SOUTH)));
        assertEquals("{100001/120002/140002=275.5, 100002/120002/140002=120}", rows("iba_dynsales_d", false).toString());
    }

    private static String tasks() {
        List<String> tasks = new ArrayList<>();
        for (DynamicObject task : QueryServiceHelper.query("iba_taskmanagement", "billno,execstatus,progress,entryentity.subtaskstatus",
                null, "billno")) {
            tasks.add(task.getString("billno") + " " + task.getString("execstatus") + " " + task.getString("progress"));
        }
        List<String> distinct = new ArrayList<>();
        for (String task : tasks) {
            int count = (int) tasks.stream().filter(task::equals).count();
            if (!distinct.contains(task + " " + count)) {
                distinct.add(task + " " + count);
            }
        }
        return distinct.toString();
    }
}
