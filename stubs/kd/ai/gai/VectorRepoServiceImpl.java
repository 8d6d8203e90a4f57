/*
 * Stand-in for the ai app's vector repository service (VectorRepoService). It keeps each
 * repository's schema and rows in memory, in this process. It is no vector model: a search ranks
 * the rows by a plain text similarity, 2 * (longest common subsequence) / (sum of the lengths), on
 * the texts of the repository's fields (fieldKey0, fieldKey1, ...), case ignored.
 *
 * createSchema(param) keeps the repository (repoId, repoNumber, fields, external, mserviceCallBack:
 * a JSON text {dataStateCallback, searchCallBack}, each {cloudId, appId, serviceName, methodName})
 * and answers its schema number, its repoNumber. addKnowledge(schema, fieldKeys, rows) keeps the
 * rows by their "id" value; a row given without texts for the fields (only its id) gets them from
 * the search callback, as an external repository reads its data from its owner. The rows with a
 * text are then reported to the data state callback as {repoId, status: "success", knoDataIds},
 * those without as status "fail". deleteKnowledge(schema, ids) drops rows. search({query,
 * repoSchemaNumber, similarity, topK}) takes each row's best field, keeps the rows scoring at or
 * above similarity, best first, at most topK, and answers a JSON array of {target, score, data}:
 * target the best field's key, data the row as the search callback answers it ({repoId, dataIds})
 * for an external repository, else the stored texts with the id. A hit the callback does not
 * answer is left out. Rows may be deleted while a call runs (the project deletes unknown ids on
 * its own thread).
 */
package kd.ai.gai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.servicehelper.DispatchServiceHelper;

public class VectorRepoServiceImpl {

    private static final Map<String, Repo> REPOS = new ConcurrentHashMap<>();

    private static class Repo {
        Object repoId;
        boolean external;
        List<String> fieldKeys = new ArrayList<>();
        JSONObject callbacks = new JSONObject();
        /** Row id (as text) to its texts by field key. */
        Map<String, Map<String, String>> rows = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
    }

    public String createSchema(Map<String, Object> param) {
        Repo repo = new Repo();
        repo.repoId = param.get("repoId");
        repo.external = Boolean.TRUE.equals(param.get("external"));
        Object fields = param.get("fields");
        if (fields instanceof List) {
            for (Object field : (List<?>) fields) {
                repo.fieldKeys.add(String.valueOf(((Map<?, ?>) field).get("fieldKey")));
            }
        }
        Object callbacks = param.get("mserviceCallBack");
        if (callbacks != null) {
            repo.callbacks = JSON.parseObject(callbacks.toString());
        }
        String schemaNumber = (String) param.get("repoNumber");
        REPOS.put(schemaNumber, repo);
        return schemaNumber;
    }

    public Boolean addKnowledge(String schemaNumber, List<String> fieldKeys, List<Object[]> rows) {
        Repo repo = repo(schemaNumber);
        int idAt = fieldKeys.indexOf("id");
        List<String> added = new ArrayList<>();
        List<String> withoutText = new ArrayList<>();
        for (Object[] row : rows) {
            String id = String.valueOf(row[idAt]);
            Map<String, String> texts = new HashMap<>();
            for (int i = 0; i < fieldKeys.size(); i++) {
                if (i != idAt && row[i] != null && !row[i].toString().isEmpty()) {
                    texts.put(fieldKeys.get(i), row[i].toString());
                }
            }
            repo.rows.put(id, texts);
            added.add(id);
            if (texts.isEmpty()) {
                withoutText.add(id);
            }
        }
        if (!withoutText.isEmpty() && repo.external) {
            for (Map.Entry<String, JSONObject> answered : callbackRows(repo, withoutText).entrySet()) {
                Map<String, String> texts = repo.rows.get(answered.getKey());
                for (String key : texts == null ? new ArrayList<String>() : repo.fieldKeys) {
                    String text = answered.getValue().getString(key);
                    if (text != null && !text.isEmpty()) {
                        texts.put(key, text);
                    }
                }
            }
        }
        List<String> success = new ArrayList<>();
        List<String> fail = new ArrayList<>();
        for (String id : added) {
            Map<String, String> texts = repo.rows.get(id);
            (texts == null || texts.isEmpty() ? fail : success).add(id);
        }
        if (!success.isEmpty()) {
            dataState(repo, "success", success);
        }
        if (!fail.isEmpty()) {
            dataState(repo, "fail", fail);
        }
        return Boolean.TRUE;
    }

    public Boolean deleteKnowledge(String schemaNumber, List<Object> dataIds) {
        Repo repo = repo(schemaNumber);
        for (Object id : dataIds) {
            repo.rows.remove(String.valueOf(id));
        }
        return Boolean.TRUE;
    }

    public String search(Map<String, Object> searchParam) {
        Repo repo = repo((String) searchParam.get("repoSchemaNumber"));
        String query = String.valueOf(searchParam.get("query"));
        double threshold = searchParam.get("similarity") == null ? 0 : ((Number) searchParam.get("similarity")).doubleValue();
        int topK = searchParam.get("topK") == null ? Integer.MAX_VALUE : ((Number) searchParam.get("topK")).intValue();
        List<Object[]> hits = new ArrayList<>();
        List<Map.Entry<String, Map<String, String>>> rows;
        synchronized (repo.rows) {
            rows = new ArrayList<>(repo.rows.entrySet());
        }
        for (Map.Entry<String, Map<String, String>> row : rows) {
            String target = null;
            double best = -1;
            for (String key : repo.fieldKeys) {
                String text = row.getValue().get(key);
                if (text != null) {
                    double score = similarity(query, text);
                    if (score > best) {
                        best = score;
                        target = key;
                    }
                }
            }
            if (target != null && best >= threshold) {
                hits.add(new Object[]{row.getKey(), target, best});
            }
        }
        hits.sort(Comparator.comparingDouble(hit -> -(double) hit[2]));
        if (hits.size() > topK) {
            hits = new ArrayList<>(hits.subList(0, topK));
        }
        Map<String, JSONObject> data = new HashMap<>();
        if (repo.external) {
            List<String> ids = new ArrayList<>();
            hits.forEach(hit -> ids.add((String) hit[0]));
            data = ids.isEmpty() ? data : callbackRows(repo, ids);
        } else {
            for (Object[] hit : hits) {
                Map<String, String> texts = repo.rows.get((String) hit[0]);
                if (texts == null) {
                    continue;
                }
                JSONObject row = new JSONObject(new LinkedHashMap<>(texts));
                row.put("id", hit[0]);
                data.put((String) hit[0], row);
            }
        }
        JSONArray result = new JSONArray();
        for (Object[] hit : hits) {
            JSONObject row = data.get((String) hit[0]);
            if (row == null) {
                continue;
            }
            JSONObject item = new JSONObject(new LinkedHashMap<>());
            item.put("target", hit[1]);
            item.put("score", BigDecimal.valueOf((double) hit[2]).setScale(4, RoundingMode.HALF_UP));
            item.put("data", row);
            result.add(item);
        }
        return result.toJSONString();
    }

    /** 2 * LCS / (|a| + |b|), case ignored; 1 for equal texts. */
    static double similarity(String a, String b) {
        String x = a.toLowerCase();
        String y = b.toLowerCase();
        if (x.isEmpty() && y.isEmpty()) {
            return 1;
        }
        int[][] lcs = new int[x.length() + 1][y.length() + 1];
        for (int i = 1; i <= x.length(); i++) {
            for (int j = 1; j <= y.length(); j++) {
                lcs[i][j] = x.charAt(i - 1) == y.charAt(j - 1) ? lcs[i - 1][j - 1] + 1 : Math.max(lcs[i - 1][j], lcs[i][j - 1]);
            }
        }
        return 2.0 * lcs[x.length()][y.length()] / (x.length() + y.length());
    }

    private static Repo repo(String schemaNumber) {
        Repo repo = schemaNumber == null ? null : REPOS.get(schemaNumber);
        if (repo == null) {
            throw new IllegalArgumentException("no vector repository " + schemaNumber);
        }
        return repo;
    }

    /** The rows the search callback answers for the ids, by id. */
    private static Map<String, JSONObject> callbackRows(Repo repo, List<String> ids) {
        JSONObject request = new JSONObject();
        request.put("repoId", repo.repoId);
        request.put("dataIds", ids);
        Object answer = callback(repo, "searchCallBack", request);
        Map<String, JSONObject> rows = new HashMap<>();
        if (answer != null) {
            for (Object row : JSON.parseArray(answer.toString())) {
                JSONObject object = (JSONObject) row;
                rows.put(object.getString("id"), object);
            }
        }
        return rows;
    }

    private static void dataState(Repo repo, String status, List<String> ids) {
        JSONObject request = new JSONObject();
        request.put("repoId", repo.repoId);
        request.put("status", status);
        request.put("knoDataIds", ids);
        callback(repo, "dataStateCallback", request);
    }

    private static Object callback(Repo repo, String kind, JSONObject request) {
        JSONObject target = repo.callbacks.getJSONObject(kind);
        if (target == null) {
            return null;
        }
        return DispatchServiceHelper.invokeBizService(target.getString("cloudId"), target.getString("appId"),
                target.getString("serviceName"), target.getString("methodName"), request.toJSONString());
    }
}
