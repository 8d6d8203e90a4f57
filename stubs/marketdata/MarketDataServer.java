/*
 * Replacement for the outside market data service of listed companies (the service behind
 * IndustryUtil and DaasAdapter), for runs and tests on this machine: an HTTP server on the
 * loopback address and a free port that answers each POST from the data file of its path,
 * DIR/<path>.json (a request to /listedFdataServer/finReportStdn/entProfit reads
 * DIR/listedFdataServer/finReportStdn/entProfit.json).
 *
 * A data file is a JSON object. Each array of rows in it comes back holding only the rows that
 * match the request: a request value (stock_code, fdreport, granularity, ind_path, ...) filters the
 * rows that carry a field of that name; page_index (from 1) and limit pick a page. The other
 * values of the file come back as they are, and end_flag is true when rows were found and the
 * page reaches the last of them. A path without a data file answers 404, a request with an empty
 * stock_code 400, each with {"error": ...}.
 *
 * Started by ./run (setting KD_MARKET_DATA) as: java marketdata.MarketDataServer DIR [URLFILE],
 * which writes the server's address to URLFILE and serves until it is ended; tests call start.
 */
package marketdata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.Executors;

public class MarketDataServer {

    static {
        // Answers go out at once, not held back until the client acknowledges the headers.
        if (System.getProperty("sun.net.httpserver.nodelay") == null) {
            System.setProperty("sun.net.httpserver.nodelay", "true");
        }
    }

    private final HttpServer server;
    private final File folder;

    private MarketDataServer(File folder) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "market-data-server");
            thread.setDaemon(true);
            return thread;
        }));
    }

    /** Starts a server answering from the data folder. */
    public static MarketDataServer start(File folder) throws IOException {
        MarketDataServer server = new MarketDataServer(folder);
        server.server.start();
        return server;
    }

    /** The server's address, such as http://127.0.0.1:41234. */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        MarketDataServer server = start(new File(args[0]));
        if (args.length > 1) {
            File urlFile = new File(args[1]);
            File temp = new File(urlFile.getPath() + ".tmp");
            Files.write(temp.toPath(), server.url().getBytes(StandardCharsets.UTF_8));
            Files.move(temp.toPath(), urlFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        System.err.println("market data server at " + server.url() + " answering from " + server.folder);
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, error("only POST is answered"));
                return;
            }
            String path = exchange.getRequestURI().getPath();
            File file = new File(folder, path + ".json").getCanonicalFile();
            if (!file.getPath().startsWith(folder.getPath() + File.separator) || !file.isFile()) {
                answer(exchange, 404, error("no data for " + path));
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = body.trim().isEmpty() ? new JSONObject() : JSON.parseObject(body);
            if (request.containsKey("stock_code") && request.getString("stock_code").trim().isEmpty()) {
                answer(exchange, 400, error("stock_code is required"));
                return;
            }
            JSONObject content = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Feature.OrderedField);
            answer(exchange, 200, select(content, request));
        } catch (RuntimeException e) {
            answer(exchange, 400, error(String.valueOf(e.getMessage())));
        }
    }

    private static JSONObject select(JSONObject content, JSONObject request) {
        int page = request.getIntValue("page_index") > 0 ? request.getIntValue("page_index") : 1;
        int limit = request.getIntValue("limit") > 0 ? request.getIntValue("limit") : Integer.MAX_VALUE;
        JSONObject answer = new JSONObject(true);
        boolean found = false;
        boolean last = true;
        for (Map.Entry<String, Object> entry : content.entrySet()) {
            if (!(entry.getValue() instanceof JSONArray)) {
                answer.put(entry.getKey(), entry.getValue());
                continue;
            }
            JSONArray matched = new JSONArray();
            for (Object row : (JSONArray) entry.getValue()) {
                if (row instanceof JSONObject && matches((JSONObject) row, request)) {
                    matched.add(row);
                }
            }
            long from = (long) (page - 1) * limit;
            long to = Math.min(matched.size(), from + limit);
            answer.put(entry.getKey(), from >= matched.size() ? new JSONArray() : new JSONArray(matched.subList((int) from, (int) to)));
            found |= !matched.isEmpty();
            last &= to >= matched.size();
        }
        answer.put("end_flag", found && last);
        return answer;
    }

    private static boolean matches(JSONObject row, JSONObject request) {
        for (Map.Entry<String, Object> value : request.entrySet()) {
            String name = value.getKey();
            if ("page_index".equals(name) || "limit".equals(name) || value.getValue() == null || !row.containsKey(name)) {
                continue;
            }
            if (!String.valueOf(value.getValue()).equals(String.valueOf(row.get(name)))) {
                return false;
            }
        }
        return true;
    }

    private static JSONObject error(String message) {
        JSONObject error = new JSONObject();
        error.put("error", message);
        return error;
    }

    private static void answer(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
