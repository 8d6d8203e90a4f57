/*
 * For each statement format, builds the list of section paths its balance-sheet and cash-flow
 * strategies should request. It writes one small JSON file per path into a temporary folder and
 * serves that folder with the market data server. It then checks that IndustryUtil's bsQuery and
 * cfQuery return exactly those paths, in that order. Each file holds one data row, so the result
 * also shows whether the task's company was attached to that row. The unknown format 港股 gets no
 * strategy from either factory.
 */
package kd.macc.iba.faf.industry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.iba.faf.enums.ReportComTypeEnum;
import kd.macc.iba.faf.industry.entity.DaasReportTask;
import marketdata.MarketDataServer;

/** Each statement format's balance-sheet and cash-flow strategies post to that format's sections, annual or single quarter. */
class StrategyMappingTest {

    /**
     * Cash-flow section suffixes. The empty first entry keeps the base path itself, so with ent
     * the list starts with entCashFlow and then entCashFlowCce.
     */
    private static final List<String> CASH_FLOW = Arrays.asList("", "Cce", "Ci", "Ia", "Oa", "Si");

    @Test
    void eachFormatPostsToItsOwnSections(@TempDir File dir) throws Exception {
        // The path prefix for each format. Every ReportComTypeEnum value needs an entry here;
        // otherwise its expected list is null and the check in the loop fails.
        Map<ReportComTypeEnum, String> prefixes = new HashMap<>();
        prefixes.put(ReportComTypeEnum.GENERAL_ENTERPRISES, "ent");
        prefixes.put(ReportComTypeEnum.SECURITIES_COMPANIES, "sc");
        prefixes.put(ReportComTypeEnum.COMMERCIAL_BANKS, "bk");
        prefixes.put(ReportComTypeEnum.INSURANCE_COMPANIES, "ins");
        Map<String, List<String>> expected = new HashMap<>();
        for (Map.Entry<ReportComTypeEnum, String> type : prefixes.entrySet()) {
            String p = type.getValue();
            // General enterprises split assets and debt into current and non-current sections,
            // while the other formats have a single Assets section and a single Debt section. ent
            // therefore gives entBalanceFlowAssets, and sc gives scBalanceAssets.
            List<String> balance = "ent".equals(p)
                    ? names(p + "Balance", "FlowAssets", "FlowDebt", "NonFlowAssets", "NonFlowDebt", "OwnerEquity")
                    : names(p + "Balance", "Assets", "Debt", "OwnerEquity");
            // Expected lists are keyed by format name plus "/bs", "/Y" for annual cash flow, or
            // "/Q" for single-quarter cash flow, which uses the SqCashFlow base.
            expected.put(type.getKey().getName() + "/bs", balance);
            expected.put(type.getKey().getName() + "/Y", names(p + "CashFlow", CASH_FLOW.toArray(new String[0])));
            expected.put(type.getKey().getName() + "/Q", names(p + "SqCashFlow", CASH_FLOW.toArray(new String[0])));
        }
        for (List<String> names : expected.values()) {
            for (String name : names) {
                File file = new File(dir, "listedFdataServer/finReportStdn/" + name + ".json");
                file.getParentFile().mkdirs();
                // The file is written with single quotes, which are then swapped for double quotes
                // to make standard JSON. Each file repeats its own name as ind_path, so every
                // result shows which path was fetched.
                Files.write(file.toPath(), ("{'ind_path': '" + name + "', 'data': [{'stock_code': '600001.SH'}]}").replace('\'', '"').getBytes(StandardCharsets.UTF_8));
            }
        }
        MarketDataServer server = MarketDataServer.start(dir);
        // The property applies to this test only. The finally block clears it and stops the server
        // even when an assertion fails.
        System.setProperty(IndustryUtil.URL_SETTING, server.url());
        try {
            DaasReportTask task = new DaasReportTask();
            // assertSame below expects bsQuery to put this very object into the first data row
            // under "company".
            DynamicObject company = new DynamicObject();
            company.set("name", "东方食品");
            task.setCompany(company);
            for (ReportComTypeEnum type : ReportComTypeEnum.values()) {
                String name = type.getName();
                List<JSONObject> bs = IndustryUtil.bsQuery("600001.SH", "2024-12-31", 1, 100, name, task);
                assertEquals(expected.get(name + "/bs"), paths(bs), name);
                assertSame(company, bs.get(0).getJSONArray("data").getJSONObject(0).get("company"));
                assertEquals(expected.get(name + "/Y"), paths(IndustryUtil.cfQuery("600001.SH", "2024-12-31", 1, 100, "Y", name, task)), name);
                // The quarterly query uses a September date with "Q", and the annual query uses
                // the year-end date with "Y".
                assertEquals(expected.get(name + "/Q"), paths(IndustryUtil.cfQuery("600001.SH", "2024-09-30", 1, 100, "Q", name, task)), name);
            }
            assertNull(BsStrategyFactory.getStrategy("港股"));
            assertNull(CashFlowStrategyFactory.getStrategy("港股"));
        } finally {
            System.clearProperty(IndustryUtil.URL_SETTING);
            server.stop();
        }
    }

    /**
     * Appends each suffix to the base: ("x", "", "A") gives [x, xA].
     */
    private static List<String> names(String base, String... suffixes) {
        List<String> names = new ArrayList<>();
        for (String suffix : suffixes) {
            names.add(base + suffix);
        }
        return names;
    }

    /**
     * Reads ind_path from each result, keeping their order; that is the name the served file
     * repeated.
     */
    private static List<String> paths(List<JSONObject> results) {
        return results.stream().map(r -> r.getString("ind_path")).collect(Collectors.toList());
    }
}
