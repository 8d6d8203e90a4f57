/*
 * Loads the sales fixture and checks two Qing paths. The first pages a cached index result into
 * QingData rows and column positions. The second runs the Qing cache schedule task and reads which
 * indexes it calculated from the lines it writes to standard error.
 */
package kd.macc.iba.qing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.macc.iba.faf.fas.FasTestData;
import kd.macc.iba.faf.fas.schedule.FASQingCacheScheduleTask;
import kd.macc.iba.fasindex.FasIndexHelper;
import kd.macc.iba.fasindex.QueryFasIndexParam;

/**
 * Job 12.4 on the sales model (fasdata): REV of org 100 by period and product, six rows, and the Qing
 * plans of qing_bill.sql (REV for app faf, PROFIT for pa; a gl plan and plans without parameters are
 * passed over).
 */
class QingDataTest {

    @Test
    void qingDataPagesThroughTheCachedResult() {
        FasTestData.load(false);
        Map<Long, Object[]> filters = new HashMap<>();
        filters.put(11L, new Object[]{100L});
        filters.put(12L, new Object[]{2401L, 2402L});
        filters.put(13L, new Object[]{"P1", "P2", "P3"});
        QingMeta meta = new QingMeta();
        // Both "PRODUCT" and "product" are added. The page's data index is expected to hold five
        // lowercase keys, with _index_REV as _index_rev and product at position 2.
        for (String key : new String[]{"org", "period", "PRODUCT", "product", "_index_REV", "_c00_"}) {
            meta.addColumn(new Field(key, key));
        }
        // The six rows are expected to run 2401 P1 to P3 and then 2402 P1 to P3. Asking from row 3
        // for 2 rows is expected to give 2401 P3 and 2402 P1.
        QingData page = new DataSetToQingData(
                FasIndexHelper.queryFasIndexCachedDataSet(401L, new QueryFasIndexParam(301L, "C-00", filters)), meta).getData(3, 2);
        assertEquals(Arrays.asList("org", "period", "product", "_index_rev", "_c00_"), Arrays.asList(page.getDataindex().keySet().toArray()));
        assertEquals(2, page.getDataindex().get("product"));
        List<String> rows = page.getRows().stream().map(row -> row[1] + " " + row[2]).collect(Collectors.toList());
        assertEquals(Arrays.asList("2401 P3", "2402 P1"), rows);
    }

    @Test
    void cacheTaskCalculatesThePlansOfItsApps() {
        FasTestData.load(false);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error is redirected to a buffer so the task's log lines can be scanned. The
        // finally block restores the original stream even if the task throws.
        System.setErr(new PrintStream(log, true));
        try {
            new FASQingCacheScheduleTask().execute(RequestContext.get(), new HashMap<>());
        } finally {
            System.setErr(err);
        }
        String marker = "indexExecute success! fasIndex:";
        // Lines containing the marker are cut to the text after it and then sorted, so the
        // comparison does not depend on the order the plans ran in. Only the REV and PROFIT plans
        // are expected.
        List<String> calculated = Arrays.stream(log.toString(StandardCharsets.UTF_8).split("\n"))
                .filter(line -> line.contains(marker)).map(line -> line.substring(line.indexOf(marker) + marker.length()).trim())
                .sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("收入(REV)", "毛利(PROFIT)"), calculated);
    }
}
