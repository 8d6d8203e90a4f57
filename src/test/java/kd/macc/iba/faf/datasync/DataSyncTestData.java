package kd.macc.iba.faf.datasync;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.cache.DistributeCache;
import kd.macc.iba.faf.cache.IDataCacheModule;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;
import kd.macc.iba.faf.dto.DataExtractingDTO;
import kd.macc.iba.TestData;

/**
 * The data folder src/test/resources/datasync (the README's example; a copy, so the run's write-back
 * stays out of the sources) in a fresh store, with the tables of model salesmodel (220001) made:
 * orgs 100001 East and 100002 South, periods 120001..120003 (2023-12, 2024-01, 2024-02), accounts
 * 140001 cash (1001) and 140002 revenue (6001); sales bills (SC-SALES) and GL balances (SC-GLBAL).
 */
final class DataSyncTestData {

    static final long MODEL = 220001L;
    static final long EAST = 100001L;
    static final long SOUTH = 100002L;
    static final long JAN = 120002L;
    static final long FEB = 120003L;
    static final long CASH = 140001L;
    static final long REVENUE = 140002L;

    private DataSyncTestData() {
    }

    static void load() {
        TestData.load("/datasync");
        ModelBusinessDynamic.create(MODEL).createTable();
    }

    static DataExtractingDTO request(boolean force, long period, Long... orgs) {
        DataExtractingDTO dto = new DataExtractingDTO();
        dto.setOrgIdSet(new LinkedHashSet<>(Arrays.asList(orgs)));
        dto.setPeriodIds(Arrays.asList(period));
        dto.setPeriodDimNumber("period");
        dto.setTimeType("1");
        dto.setRegisterTask(true);
        dto.setForce(force);
        dto.setTaskExecType("manual");
        return dto;
    }

    /**
     * Runs a sync and waits until its background run has written its result message.
     */
    static String sync(DataExtractingDTO dto) throws InterruptedException {
        SyncDataExecutor executor = new SyncDataExecutor(MODEL, dto);
        String code = executor.sync().getCode();
        if (!"success".equals(code)) {
            return code;
        }
        DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FAF);
        for (int i = 0; i < 600 && cache.get("IBA|" + executor.getRequestId()) == null; i++) {
            Thread.sleep(100);
        }
        return cache.get("IBA|" + executor.getRequestId());
    }

    /**
     * "org/period/account" to "amount" or "amount ytdamount" of the rows of a model table.
     */
    static Map<String, String> rows(String entity, boolean ytd) {
        Map<String, String> rows = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "org,period,account,amount,ytdamount", null, "amount")) {
            String key = row.getLong("org") + "/" + row.getLong("period") + "/" + row.getLong("account");
            String value = plain(row.getBigDecimal("amount")) + (ytd ? " " + plain(row.getBigDecimal("ytdamount")) : "");
            rows.merge(key, value, (a, b) -> a + "," + b);
        }
        return rows;
    }

    private static String plain(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }
}
