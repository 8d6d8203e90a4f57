/*
 * Posts JSON requests to the market data service of listed companies and returns its JSON
 * answers. Every request body names the stock code, the report date (fdreport, yyyy-MM-dd), the
 * page and, where the statement depends on it, the granularity (Y annual, Q single quarter). The
 * service's address is a setting: kd.marketdata.url (for example http://127.0.0.1:8080) takes the
 * place of the scheme and host of every URL posted to; without it no request is sent.
 * bsQuery and cfQuery post the statement sections through the strategy registered for the
 * company's statement format.
 */
package kd.macc.iba.faf.industry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.faf.enums.ReportComTypeEnum;
import kd.macc.iba.faf.industry.entity.DaasReportTask;

public class IndustryUtil {
    private static final Log log = LogFactory.getLog(IndustryUtil.class);

    /** The setting holding the service's address. */
    public static final String URL_SETTING = "kd.marketdata.url";

    private static final String SERVER = "https://api.example/listedFdataServer";
    private static final String INDEX_URL = SERVER + "/finIndex/indexQuery";
    private static final String REPORT_DIS_URL = SERVER + "/finReportStdn/reportDisclosure";
    private static final String IND_PATH_URL = SERVER + "/indPath/inds";
    private static final String REPORT_URL = SERVER + "/finReportStdn/";

    /** The path prefix of each statement format's statements, as the strategies' paths use them. */
    private static final Map<String, String> FORMAT_PREFIX = new HashMap<>(8);
    static {
        FORMAT_PREFIX.put(ReportComTypeEnum.GENERAL_ENTERPRISES.getName(), "ent");
        FORMAT_PREFIX.put(ReportComTypeEnum.SECURITIES_COMPANIES.getName(), "sc");
        FORMAT_PREFIX.put(ReportComTypeEnum.COMMERCIAL_BANKS.getName(), "bk");
        FORMAT_PREFIX.put(ReportComTypeEnum.INSURANCE_COMPANIES.getName(), "ins");
    }

    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /** The financial indicators of a company for a report date and granularity. */
    public static JSONObject indexQuery(String stockCode, String granularity, String fdreport, int pageIndex, int limit) {
        JSONObject params = params(stockCode, fdreport, pageIndex, limit);
        params.put("granularity", granularity);
        return httpPost(INDEX_URL, headers(), params);
    }

    /** The report disclosure of a company for a report date, naming its statement format. */
    public static JSONObject getReportDisQuery(String stockCode, String fdreport, int pageIndex, int limit) {
        return httpPost(REPORT_DIS_URL, headers(), params(stockCode, fdreport, pageIndex, limit));
    }

    /** The indicators (ind_en, ind_cn) of a statement path, under "inds". */
    public static JSONObject pathByIndQuery(String indPath) {
        JSONObject params = new JSONObject();
        params.put("ind_path", indPath);
        return httpPost(IND_PATH_URL, headers(), params);
    }

    /** The profit statement of a company in its statement format, annual (Y) or single quarter. */
    public static JSONObject plQuery(String stockCode, String fdreport, int pageIndex, int limit, String granularity,
                                     String formatStock) {
        JSONObject params = params(stockCode, fdreport, pageIndex, limit);
        params.put("granularity", granularity);
        return httpPost(REPORT_URL + prefix(formatStock) + ("Y".equals(granularity) ? "Profit" : "SqProfit"), headers(), params);
    }

    /** The cash flow statement sections of a company, posted by its format's strategy. */
    public static List<JSONObject> cfQuery(String stockCode, String fdreport, int pageIndex, int limit, String granularity,
                                           String formatStock, DaasReportTask task) {
        CashFlowStrategyService strategy = CashFlowStrategyFactory.getStrategy(formatStock);
        if (strategy == null) {
            throw new KDBizException("不支持的报表格式：" + formatStock);
        }
        JSONObject params = params(stockCode, fdreport, pageIndex, limit);
        params.put("granularity", granularity);
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("headers", headers());
        paramMap.put("params", params);
        paramMap.put("task", task);
        paramMap.put("granularity", granularity);
        return strategy.reportExecute(paramMap);
    }

    /** The balance sheet sections of a company, posted by its format's strategy; the list can be added to. */
    public static List<JSONObject> bsQuery(String stockCode, String fdreport, int pageIndex, int limit, String formatStock,
                                           DaasReportTask task) {
        BsStrategyService strategy = BsStrategyFactory.getStrategy(formatStock);
        if (strategy == null) {
            throw new KDBizException("不支持的报表格式：" + formatStock);
        }
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("headers", headers());
        paramMap.put("params", params(stockCode, fdreport, pageIndex, limit));
        paramMap.put("task", task);
        return strategy.reportExecute(paramMap);
    }

    /**
     * Posts params as JSON with the headers and returns the JSON answer. The URL's scheme and host
     * are replaced by the kd.marketdata.url setting; a missing setting, a failed connection or an
     * answer other than 200 is refused with a KDBizException.
     */
    public static JSONObject httpPost(String url, JSONObject headers, JSONObject params) {
        String base = System.getProperty(URL_SETTING);
        if (StringUtils.isEmpty(base)) {
            throw new KDBizException("行情数据服务地址未设置（" + URL_SETTING + "）。");
        }
        URI target = URI.create(base.replaceAll("/+$", "") + URI.create(url).getRawPath());
        HttpRequest.Builder request = HttpRequest.newBuilder(target).timeout(Duration.ofSeconds(60))
                .POST(HttpRequest.BodyPublishers.ofString(params == null ? "{}" : params.toJSONString(), StandardCharsets.UTF_8));
        if (headers != null) {
            headers.forEach((name, value) -> request.header(name, String.valueOf(value)));
        }
        HttpResponse<String> response;
        try {
            response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDBizException("行情数据服务请求失败：" + target.getPath() + "，" + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new KDBizException("行情数据服务请求被中断：" + target.getPath());
        }
        if (response.statusCode() != 200) {
            log.error("行情数据服务请求失败：{} {} {}", target.getPath(), response.statusCode(), response.body());
            throw new KDBizException("行情数据服务请求失败：" + target.getPath() + "，" + response.statusCode() + " " + response.body());
        }
        return JSON.parseObject(response.body());
    }

    private static JSONObject headers() {
        JSONObject headers = new JSONObject();
        headers.put("Content-Type", "application/json;charset=UTF-8");
        return headers;
    }

    private static JSONObject params(String stockCode, String fdreport, int pageIndex, int limit) {
        JSONObject params = new JSONObject();
        params.put("stock_code", stockCode);
        params.put("fdreport", fdreport);
        params.put("page_index", pageIndex);
        params.put("limit", limit);
        return params;
    }

    private static String prefix(String formatStock) {
        String prefix = FORMAT_PREFIX.get(formatStock);
        if (prefix == null) {
            throw new KDBizException("不支持的报表格式：" + formatStock);
        }
        return prefix;
    }
}
