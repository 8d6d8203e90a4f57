/*
 * Runs the listed-company sync against a local market data server. The server serves the files
 * under src/test/resources/marketdata, and a system property points IndustryUtil at it for the
 * whole class. Each test starts from a reset store, creates the industry tables from the schema
 * script, and adds fixed industries, periods and companies. It then starts the fetch with a sync
 * log and waits for the worker threads to finish. Only after that does it read the stored rows and
 * the log statuses for each company and period.
 */
package kd.macc.iba.faf.industry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.macc.iba.faf.industry.entity.SyncLog;
import marketdata.MarketDataServer;

/** Job 11.1: listed companies' indicators and reports from the market data service (its replacement). */
class IndustrySyncTest {

    /**
     * The folder the server serves; the first test also reads inds.json from it directly.
     */
    private static final File DATA = new File("src/test/resources/marketdata");
    /**
     * Shared by every test in the class; it is started once before all tests and stopped after
     * them.
     */
    private static MarketDataServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = MarketDataServer.start(DATA);
        // IndustryUtil reads the service address from this property, so it must be set before any
        // sync runs.
        System.setProperty(IndustryUtil.URL_SETTING, server.url());
    }

    @AfterAll
    static void stopServer() {
        // Clears the property so that later test classes do not pick up this server's address.
        System.clearProperty(IndustryUtil.URL_SETTING);
        server.stop();
    }

    @BeforeEach
    void data() throws Exception {
        DataStore.reset();
        // The schema script is split on semicolons and each non-blank piece runs on the fias
        // route. This drops the empty text after the last semicolon.
        for (String sql : new String(Files.readAllBytes(Paths.get("src/main/resources/schema/industry.sql")), StandardCharsets.UTF_8).split(";")) {
            if (!sql.trim().isEmpty()) {
                DB.execute(DBRoute.of("fias"), sql);
            }
        }
        save("iba_sywg_industry", "{'id': 301, 'number': '801120', 'name': '食品饮料'}", "{'id': 302, 'number': '801010', 'name': '农林牧渔'}");
        save("iba_analysisperiod", "{'id': 501, 'name': '2024年9月', 'ymonth': 202409}", "{'id': 502, 'name': '2024年12月', 'ymonth': 202412}");
        save("iba_listed_company", "{'id': 401, 'number': '600001.SH', 'name': '东方食品'}",
                "{'id': 402, 'number': '000002.SZ', 'name': '南方饮料'}", "{'id': 403, 'number': '', 'name': '代码缺失'}");
    }

    /**
     * Each record is single-quoted JSON text that fastjson parses. Every key is set on a new
     * object of the entity, and each object is saved on its own.
     */
    private static void save(String entity, String... records) {
        for (String record : records) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
            JSON.parseObject(record).forEach(object::set);
            SaveServiceHelper.save(new DynamicObject[]{object});
        }
    }

    /** The first company is in industry 801120, the others in 801010. */
    private static void sync(String pluginName, Long... companies) throws Exception {
        // The plugin name chooses which sync runs. The two quarter-end dates are listed in the
        // same order as periods 501 and 502.
        SyncLog syncLog = new SyncLog();
        syncLog.setPluginName(pluginName);
        syncLog.setDates(Arrays.asList(JSON.parseObject("'2024-09-30'", java.util.Date.class), JSON.parseObject("'2024-12-31'", java.util.Date.class)));
        syncLog.setPeriodIds(new LinkedHashSet<>(Arrays.asList(501L, 502L)));
        Map<String, DynamicObject> industries = new LinkedHashMap<>();
        industries.put("801120", BusinessDataServiceHelper.loadSingle(301L, "iba_sywg_industry"));
        industries.put("801010", BusinessDataServiceHelper.loadSingle(302L, "iba_sywg_industry"));
        syncLog.setIndustryMap(industries);
        Map<String, Set<Long>> companyMap = new LinkedHashMap<>();
        // The first company argument goes to industry 801120 and the rest to 801010; with only one
        // argument, the 801010 set is empty.
        companyMap.put("801120", new LinkedHashSet<>(Arrays.asList(companies[0])));
        companyMap.put("801010", new LinkedHashSet<>(Arrays.asList(companies).subList(1, companies.length)));
        syncLog.setCompanyMap(companyMap);
        SyncLogFetchData.fetchData(syncLog);
        // fetchData hands its work to threads. The wait, up to 60 seconds, makes sure every row
        // and log entry is stored before the checks; the test fails if the threads are still
        // running.
        assertTrue(ThreadLifeCycleManager.awaitTermination(60, TimeUnit.SECONDS));
    }

    /** "company name/period name" to the log statuses, in order. */
    private static Map<String, List<String>> logs() {
        // The TreeMap sorts the keys so the compared text has a fixed order. Within a key,
        // statuses follow the log ids, which is the order of the runs.
        Map<String, List<String>> logs = new TreeMap<>();
        for (DynamicObject log : QueryServiceHelper.query("iba_sync_log", "name, period.name, status_log", null, "id")) {
            logs.computeIfAbsent(log.getString("name") + "/" + log.getString("period.name"), k -> new ArrayList<>()).add(log.getString("status_log"));
        }
        return logs;
    }

    @Test
    void reportSyncStoresEachStatementItemAndCompanyReportsAreRebuilt() throws Exception {
        sync("上市公司财务报表同步", 401L, 402L);

        // 36 items a company and period (profit 3, balance sheet 15, cash flow 18); 南方饮料 disclosed no report for September
        DynamicObjectCollection items = QueryServiceHelper.query("iba_ind_report_data",
                "listed_company.name, period.name, granularity, report_index_number, report_index_name, report_value", null);
        // 36 items for each of three company-period pairs: 3 × 36 = 108.
        assertEquals(108, items.size());
        DynamicObject revenue = items.stream().filter(r -> "东方食品".equals(r.getString("listed_company.name")) && "2024年9月".equals(r.getString("period.name"))
                && "ths_operating_total_revenue_stock".equals(r.getString("report_index_number"))).findFirst().get();
        assertEquals("营业总收入", revenue.getString("report_index_name"));
        assertEquals("Q", revenue.getString("granularity"));
        // Uses compareTo so that the stored scale does not matter.
        assertEquals(0, new BigDecimal("2173.5549").compareTo(revenue.getBigDecimal("report_value")));
        // "1" marks each company-period that was stored, and "0" marks the September report that
        // 南方饮料 did not disclose.
        assertEquals("{东方食品/2024年12月=[1], 东方食品/2024年9月=[1], 南方饮料/2024年12月=[1], 南方饮料/2024年9月=[0]}", logs().toString());

        JSONObject inds = JSON.parseObject(new String(Files.readAllBytes(new File(DATA, "listedFdataServer/indPath/inds.json").toPath()), StandardCharsets.UTF_8));
        // Takes each distinct ind_path from inds.json as the input for rebuilding the company
        // reports.
        List<String> paths = inds.getJSONArray("inds").stream().map(i -> ((JSONObject) i).getString("ind_path")).distinct().collect(Collectors.toList());
        new CompanyReportRunnable(paths).run();
        // After two runs, the test still expects 57 reports, so running the rebuild a second time
        // must not add duplicates.
        new CompanyReportRunnable(paths).run();
        DynamicObjectCollection reports = QueryServiceHelper.query("iba_company_report", "number, granularity_type_api, report_type_id", null);
        assertEquals(57, reports.size());
        assertEquals(6, reports.stream().filter(r -> r.getString("number").equals("ths_operating_total_revenue_stock") || r.getString("number").equals("ths_np_atoopc_stock")
                || r.getString("number").equals("ths_operating_cost_stock")).count());
        // 36 of the 57 rebuilt reports have the annual granularity "Y".
        assertEquals(36, reports.stream().filter(r -> "Y".equals(r.getString("granularity_type_api"))).count());
    }

    @Test
    void secondSyncSkipsStoredRowsAndAFailedRequestIsLoggedPerCompanyAndPeriod() throws Exception {
        sync("上市公司财务指标同步", 401L, 402L, 403L);
        QFilter roe = new QFilter("index_number", "=", "metric01");
        // Ordering by id lets the result be compared row by row after the second run.
        DynamicObjectCollection first = QueryServiceHelper.query("iba_ind_sync_data", "id, listed_company.name, period.name, index_name, index_value", roe.toArray(), "id");
        // four known metrics of two companies for two periods; metric99 is not one the sync stores
        assertEquals(16, QueryServiceHelper.query("iba_ind_sync_data", "id", null).size());
        // metric01 is stored once for each of the two companies with codes and each of the two
        // periods: 2 × 2 = 4 rows.
        assertEquals(4, first.size());
        assertEquals("净资产收益率", first.get(0).getString("index_name"));

        // Repeats the same sync. The total staying at 16, and the metric01 rows matching exactly
        // including their ids, show that stored rows are kept as they are.
        sync("上市公司财务指标同步", 401L, 402L, 403L);
        assertEquals(16, QueryServiceHelper.query("iba_ind_sync_data", "id", null).size());
        DynamicObjectCollection second = QueryServiceHelper.query("iba_ind_sync_data", "id, listed_company.name, period.name, index_name, index_value", roe.toArray(), "id");
        assertEquals(JSON.toJSONString(first), JSON.toJSONString(second));
        // Each key gets one status per run. 代码缺失 has no code and logs "0" both times, while the
        // two other companies log "1".
        assertEquals("{东方食品/2024年12月=[1, 1], 东方食品/2024年9月=[1, 1], 代码缺失/2024年12月=[0, 0], 代码缺失/2024年9月=[0, 0], "
                + "南方饮料/2024年12月=[1, 1], 南方饮料/2024年9月=[1, 1]}", logs().toString());
    }
}
