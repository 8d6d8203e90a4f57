package kd.macc.iba.faf.datasync;

import static kd.macc.iba.faf.datasync.DataSyncTestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.datasync.exec.AlgoXIncrementSummaryExecutor;
import kd.macc.iba.faf.datasync.exec.AlgoXRecalculateExecutor;
import kd.macc.iba.faf.datasync.exec.data.DataRecalculateParam;
import kd.macc.iba.faf.datasync.exec.data.DataSyncParams;

/**
 * Job 5.2: an incremental summary folds a newly added detail row into the summary, and a
 * recalculation of the next period fills its year-to-date measure from the changed period.
 */
class SummaryRecalculateTest {

    @Test
    void incrementalSummaryFoldsNewRowsAndRecalculationCarriesThemOn() throws InterruptedException {
        load();
        sync(request(false, JAN, EAST, SOUTH));
        sync(request(false, FEB, EAST));
        assertEquals("70 220", rows("iba_dynsales", true).get(EAST + "/" + FEB + "/" + REVENUE));

        DB.execute(DBRoute.of("fias"), "INSERT INTO t_iba_dynsales_d (fid, forg, fperiod, faccount, famount, fytdamount, fdimhash,"
                + " foperationstatus, fcollectstatus, fdatastatus, fimportbatch, fsourceformid) VALUES (?, ?, ?, ?, ?, 0, ' ', 0, 0, 0, 'IMP-1', 'manual')",
                new Object[]{990001L, EAST, JAN, REVENUE, 30});
        DynamicObject model = BusinessDataServiceHelper.loadSingle(MODEL, "iba_analysismodel");
        DataSyncParams params = new DataSyncParams();
        // a thousand orgs without data come first, so East's row is in the second batch of inputs
        Set<Long> orgs = LongStream.rangeClosed(1, 1000).boxed().collect(Collectors.toCollection(LinkedHashSet::new));
        orgs.add(EAST);
        params.setOrgIdSet(orgs);
        params.setPeriodIdSet(new HashSet<>(Arrays.asList(JAN)));
        params.setTimeType("1");
        new AlgoXIncrementSummaryExecutor(model, params).asyncCommit(null);
        assertEquals("180 180", rows("iba_dynsales", true).get(EAST + "/" + JAN + "/" + REVENUE));
        assertEquals("0,30,50,100", rows("iba_dynsales_d", false).get(EAST + "/" + JAN + "/" + REVENUE));

        DataRecalculateParam param = new DataRecalculateParam();
        param.setPeriodId(FEB);
        new AlgoXRecalculateExecutor(model, param).exec().commit(1, TimeUnit.MINUTES);
        // February: revenue carries January's 180; the combinations February lacks get a carried row
        Map<String, String> rows = rows("iba_dynsales", true);
        assertEquals("70 250", rows.get(EAST + "/" + FEB + "/" + REVENUE));
        assertEquals("0 1150", rows.get(EAST + "/" + FEB + "/" + CASH));
        assertEquals("0 580", rows.get(SOUTH + "/" + FEB + "/" + CASH));
    }
}
