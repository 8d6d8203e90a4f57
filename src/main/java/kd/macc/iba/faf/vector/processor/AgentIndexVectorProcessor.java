/*
 * Maintains a vector repository of smart-index names for the iba app. createSchema registers the
 * repository and stores its schema number and id in the app parameters. synData pushes index and
 * derived-index names into it in batches, and the two callbacks answer the vector service.
 * getAgentParam reads the stored parameters back, so createSchema must have succeeded before
 * synData or processUnknownIndex can reach a repository. Every synced row is [name, id], matching
 * the field keys fieldKey0 and id, and searchCallback maps hit ids back to names through three
 * stages that share and shrink one id set.
 */
package kd.macc.iba.faf.vector.processor;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.iba.diagnosis.enums.IndexVectorEnum;
import kd.macc.iba.diagnosis.enums.TagVectorEnum;
import kd.macc.iba.faf.vector.VectorSchemaHelper;
import kd.macc.iba.faf.vector.dto.CreateSchemaResult;
import kd.macc.iba.helper.IBACustomParamHelper;

/**
 * 财务智能体-智能指标向量库实现类
 */
public class AgentIndexVectorProcessor extends AbstractVectorProcessor {
    private static final Log log = LogFactory.getLog(AgentIndexVectorProcessor.class);
    /**
     * Values of indexType in search rows; derived rows also carry the id of their main index as
     * mainIndexId.
     */
    private static final String INDEX_TYPE_MAIN = "main";
    private static final String INDEX_TYPE_DERIVE = "derive";

    // 创建向量库
    @Override
    public CreateSchemaResult createSchema(DynamicObject agentParamDy) {
        // Stays empty unless the service returns a schema number; every exception, including the
        // missing-model one below, is only logged, so callers detect failure by an empty schema
        // number.
        CreateSchemaResult result = new CreateSchemaResult();
        String repoName = "";
        try {

            long repoId = DB.genGlobalLongId();
            String repoNamePrefix = ResManager.loadKDString("财务指标_", "AgentIndexVectorProcessor_0", "macc-faf-business");
            // The first six characters of a random UUID give the name and the number a shared
            // suffix, e.g. suffix 3f2a9c yields number index_3f2a9c.
            String repoSuffix = UUID.randomUUID().toString().substring(0,6);
            repoName = repoNamePrefix + repoSuffix;
            String repoNumber = "index_" + repoSuffix;
            // Tells the vector service which microservice and methods to call when data state
            // changes and when search hits need resolving.
            JSONObject mserviceCallBack = new JSONObject();
            JSONObject dataStateCallback = new JSONObject();
            dataStateCallback.put("cloudId", "macc");
            dataStateCallback.put("appId", "iba");
            dataStateCallback.put("serviceName", "IBAIndexVectorCallbackService");
            dataStateCallback.put("methodName", "indexDataState");

            JSONObject searchCallBack = new JSONObject();
            searchCallBack.put("cloudId", "macc");
            searchCallBack.put("appId", "iba");
            searchCallBack.put("serviceName", "IBAIndexVectorCallbackService");
            searchCallBack.put("methodName", "searchIndexCallbackData");

            mserviceCallBack.put("dataStateCallback", dataStateCallback);
            mserviceCallBack.put("searchCallBack", searchCallBack);
            Map<String, Object> param = new HashMap<>(8);
            param.put("fields", createFields(1));
            param.put("repoId", repoId);
            param.put("repoName", repoName);
            param.put("repoNumber", repoNumber);
            param.put("repoType", "table");
            param.put("external", true);

            // Parameters are read and written under the root org for app iba; getAgentParam builds
            // the same key, so it sees the values saved below.
            AppParam appParams = new AppParam(AppMetadataCache.getAppInfo("iba").getId(),
                    "15", OrgUnitServiceHelper.getRootOrgId(), 0L);
            Object vectormodel = SystemParamServiceHelper.loadAppParameterFromCache(appParams, "vectormodel");
            if (Objects.isNull(vectormodel)) {
                throw new KDBizException(ResManager.loadKDString("未配置向量模型，需要先配置向量模型再进行同步向量库操作。" +
                        "路径：公共设置>应用>管理会计云>智能经营分析>向量模型。",
                        "AgentIndexVectorProcessor_1", "macc-faf-business"));
            }
            param.put("vectorModel", vectormodel);
            param.put("mserviceCallBack", mserviceCallBack.toJSONString());
            String schemaNumber = VectorSchemaHelper.createSchemaVector(param);
            if (StringUtils.isNotEmpty(schemaNumber)) {
                result.setSchemaNumber(schemaNumber);
                result.setRepoId(repoId);
                // The loaded parameter map is saved back whole, so the schema number and
                // repository id are stored alongside the entries already in it.
                Map<String, Object> cacheParam = SystemParamServiceHelper.loadAppParameterFromCache(appParams);
                cacheParam.put("indexvectornumber", schemaNumber);
                cacheParam.put("indexvector", repoId);
                SystemParamServiceHelper.saveAppParameter(appParams, cacheParam);
            }
        } catch (Exception e) {
            log.error("createSchema error: {}", repoName, e);
        }
        return result;
    }

    // 同步智能指标基础资料
    @Override
    public boolean synData(DynamicObject[] dataDys, Map<String, Object> synParam) {
        // cnt counts only rows built from dataDys, so the extra category rows added by
        // addExtraIndex travel in the first batch without counting toward the limit.
        int cnt = 0;
        boolean success = false;
        try {
            // getAgentParam never returns null, so the check that decides here is the empty schema
            // number test that follows.
            Map<String, String> paramMap = getAgentParam();
            if (paramMap == null) {
                return false;
            }
            String schemaNumber = paramMap.get("indexvectornumber");
            if (StringUtils.isEmpty(schemaNumber)) {
                return false;
            }
            int vectorBatchLimit = IBACustomParamHelper.getVectorBatchLimit();
            List<Object[]> dataList = new ArrayList<>(vectorBatchLimit);
            boolean existRepo = true;
            // existRepo defaults to true; false means the repository is new, so no pre-delete is
            // done and the extra category rows are added.
            if (synParam != null && synParam.containsKey("existRepo")) {
                existRepo = (boolean) synParam.get("existRepo");
            }
            addExtraIndex(existRepo, dataList);
            boolean deleteVector = false;
            if (synParam != null && synParam.containsKey("deleteVector")) {
                deleteVector = (boolean) synParam.get("deleteVector");
            }
            List<String> fieldKeys = Arrays.asList("fieldKey0", "id");
            DynamicObjectCollection deriveIndexDys;
            // Each record adds its main row plus one row per derived entry, and the limit is
            // checked only after the whole record. A batch can therefore pass the limit: with
            // limit 100 and cnt at 98, a record with three derived entries brings cnt to 102, and
            // all 102 rows go in one call.
            for (DynamicObject dy : dataDys) {
                String name = dy.getString("name");
                long indexId = dy.getLong("id");
                dataList.add(createSynRow(name, indexId));
                cnt++;
                // 衍生指标
                deriveIndexDys = dy.getDynamicObjectCollection("entryentity");
                for (DynamicObject deriveIndexDy : deriveIndexDys) {
                    long deriveIndexId = deriveIndexDy.getLong("id");
                    String deriveindexname = deriveIndexDy.getString("deriveindexname");
                    dataList.add(createSynRow(deriveindexname, deriveIndexId));
                    cnt++;
                }

                if (deleteVector) {
                    // 删除向量
                    deleteData(schemaNumber, dataList.stream().map(array -> array[1]).collect(Collectors.toList()));
                    success = true;
                } else {
                    if (cnt >= vectorBatchLimit) {
                        // 保存向量
                        if (existRepo) {
                            // 向量库存在时才需要同步前先删除，防止新增重复
                            deleteData(schemaNumber, dataList.stream().map(array -> array[1]).collect(Collectors.toList()));
                        }
                        // Rows are [name, id] in the order of fieldKeys; a failed batch ends the
                        // sync at once, and batches already sent stay added.
                        success = VectorSchemaHelper.batchAddKnowledge(schemaNumber, fieldKeys, dataList);
                        if (!success) {
                            return false;
                        }
                        cnt = 0;
                        // A fresh list starts the next batch, so each pre-delete covers only the
                        // ids about to be added.
                        dataList = new ArrayList<>(vectorBatchLimit);
                    }
                }
            }
            // Flushes the remainder under the limit with the same delete-then-add rule. When
            // dataDys is empty and existRepo is true, nothing is sent and false is returned.
            if (!dataList.isEmpty()) {
                if (deleteVector) {
                    // 删除向量
                    deleteData(schemaNumber, dataList.stream().map(array -> array[1]).collect(Collectors.toList()));
                    success = true;
                } else {
                    // 保存向量
                    if (existRepo) {
                        // 向量库存在时才需要同步前先删除，防止新增重复
                        deleteData(schemaNumber, dataList.stream().map(array -> array[1]).collect(Collectors.toList()));
                    }
                    success = VectorSchemaHelper.batchAddKnowledge(schemaNumber, fieldKeys, dataList);
                }
            }
            return success;
        } catch (Exception e) {
            log.error("syn index data error ", e);
            return false;
        }
    }

    // 同步数据状态回调，按回调状态设置智能指标的同步状态
    @Override
    public void dataStateCallback(String data) {
        log.info("indexDataStateCallback params: {}", data);
        if (StringUtils.isEmpty(data)) {
            return;
        }
        // Expects JSON with repoId, status and knoDataIds; repoId only has to be present. Every
        // listed id found in iba_agentindex gets the same status: C when status equals success, D
        // for any other or missing status.
        JSONObject params = JSONObject.parseObject(data);
        Object repoId = params.get("repoId");
        if (Objects.isNull(repoId)) {
            return;
        }
        Object status = params.get("status");
        Object knoDataIds = params.get("knoDataIds");
        if (Objects.isNull(knoDataIds)) {
            return;
        }
        List<Object> dataIds = (List<Object>) knoDataIds;
        String field = "id,synstatus,modifytime";
        QFilter qFilter = new QFilter("id", QCP.in, dataIds);
        DynamicObject[] indexDys = BusinessDataServiceHelper.load("iba_agentindex", field, qFilter.toArray());
        // One timestamp is shared by all rows updated in this callback.
        Date date = new Date();
        for (DynamicObject dy : indexDys) {
            String synstatus = "D";
            if ("success".equals(status)) {
                synstatus = "C";
            }
            dy.set("synstatus", synstatus);
            dy.set("modifytime", date);
        }
        SaveServiceHelper.update(indexDys);
        log.info("indexDataStateCallback end");
    }

    /**
     * Returns a JSON array of rows with id, fieldKey0 and optional indexType and mainIndexId, or
     * an empty array when the input, repoId or dataIds is missing.
     */
    @Override
    public String searchCallback(String data) {
        log.info("indexSearchCallback params: {}", data);
        List<Object> emptyList = Collections.emptyList();
        if (StringUtils.isEmpty(data)) {
            return SerializationUtils.toJsonString(emptyList);
        }
        JSONObject callbackResult = JSONObject.parseObject(data);
        Object repoId = callbackResult.get("repoId");
        Object dataIds = callbackResult.get("dataIds");
        if (Objects.isNull(repoId) || Objects.isNull(dataIds)) {
            return SerializationUtils.toJsonString(emptyList);
        }
        List<Object> tmpDataIds = (List<Object>) dataIds;
        log.info("indexSearchCallback data id count is {}", tmpDataIds.size());
        // Ids may arrive as numbers or as strings, so each is parsed from its text; the set drops
        // duplicates, e.g. [5, "5", 9] becomes {5, 9}.
        Set<Long> indexIdSet = tmpDataIds.stream().map(o -> Long.parseLong(o.toString())).collect(Collectors.toSet());
        if (tmpDataIds.size() != indexIdSet.size()) {
            log.warn("indexSearchCallback data id duplicate, after remove duplicate count is {}", indexIdSet.size());
        }
        // The three stages below must run in this order. Each removes the ids it resolves from
        // indexIdSet, so the extra-index lookup sees only ids not found as enabled indexes, and
        // whatever is left is treated as unknown.
        List<Map<String, Object>> dataList = new ArrayList<>(8);

        // 搜索智能指标及衍生指标名称
        searchAgentIndex(indexIdSet, dataList);
        // 搜索额外指标名称
        searchExtraIndex(indexIdSet, dataList);
        // 删除已经不存在的智能指标
        processUnknownIndex(indexIdSet, dataList);

        String searchResult = SerializationUtils.toJsonString(dataList);
        log.info("indexSearchCallback result: {}", searchResult);
        return searchResult;
    }

    private void searchAgentIndex(Set<Long> indexIdSet, List<Map<String, Object>> dataList) {
        if (indexIdSet.isEmpty()) {
            return;
        }
        // Loads enabled records whose own id or any derived entry id was hit. A record loaded for
        // a derived hit adds only that derived row, and ids of disabled records stay in the set
        // for the later stages.
        QFilter idQFilter = new QFilter("id", QCP.in, indexIdSet).or("entryentity.id", QCP.in, indexIdSet);
        QFilter enableQFilter = new QFilter("enable", QCP.equals, "1");
        Map<Object, DynamicObject> indexDyMap = BusinessDataServiceHelper.loadFromCache("iba_agentindex",
                "id,name,entryentity,entryentity.deriveindexname", new QFilter[]{idQFilter, enableQFilter});
        for (DynamicObject indexDy : indexDyMap.values()) {
            Long indexId = indexDy.getLong("id");
            if (indexIdSet.contains(indexId)) {
                // 主指标
                String indexName = indexDy.getString("name");
                dataList.add(createSearchRow(indexId, indexName, INDEX_TYPE_MAIN, null));
            }
            // Removing an id that is not in the set changes nothing, so the main id is dropped
            // whether or not it was a hit.
            indexIdSet.remove(indexId);

            // 衍生指标
            DynamicObjectCollection deriveIndexCol = indexDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject deriveIndexDy : deriveIndexCol) {
                // 衍生指标
                Long deriveIndexId = deriveIndexDy.getLong("id");
                if (indexIdSet.contains(deriveIndexId)) {
                    String deriveIndexName = deriveIndexDy.getString("deriveindexname");
                    dataList.add(createSearchRow(deriveIndexId, deriveIndexName, INDEX_TYPE_DERIVE, indexId));
                }
                indexIdSet.remove(deriveIndexId);
            }
        }
    }

    private void searchExtraIndex(Set<Long> indexIdSet, List<Map<String, Object>> dataList) {
        if (indexIdSet.isEmpty()) {
            return;
        }
        // Iterates over a copy because ids are removed from the set inside the loop; ids up to
        // 10003 are named from enums, and larger ones are left for processUnknownIndex.
        List<Long> indexIdList = new ArrayList<>(indexIdSet);
        for (Long indexId : indexIdList) {
            if (indexId <= 10003) {
                // 构元
                String indexName = getExtraIndexName(indexId);
                dataList.add(createSearchRow(indexId, indexName, INDEX_TYPE_MAIN, null));
                indexIdSet.remove(indexId);
            }
        }
    }

    private void processUnknownIndex(Set<Long> indexIdSet, List<Map<String, Object>> dataList) {
        if (indexIdSet.isEmpty()) {
            return;
        }
        // Leftover ids get rows with an empty name and no type, so disabled or missing indexes
        // come back nameless. They are also deleted from the vector repository on a thread pool,
        // using a copy of the set.
        for (Long indexId : indexIdSet) {
            dataList.add(createSearchRow(indexId, "", null, null));
        }
        // 删除向量库中已不存在的指标
        Map<String, String> paramMap = getAgentParam();
        String vectorSchemaNumber = paramMap.get("indexvectornumber");
        ThreadPools.executeOnce("deleteInvalidIndexVector",
                new DeleteInvalidVectorDataTask(vectorSchemaNumber, new ArrayList<>(indexIdSet)));
    }

    /**
     * Runs only for a new repository, so the dimension and tag enum rows are written when the
     * repository is first filled rather than on every sync.
     */
    private void addExtraIndex(boolean existRepo, List<Object[]> dataList) {
        // 向量库不存在才去同步异动指标分类
        if (!existRepo) {
            // 维度异动指标分类
            for (IndexVectorEnum indexVectorEnum : IndexVectorEnum.DIMENSION_ENUMS) {
                dataList.add(createSynRow(indexVectorEnum.getName(), indexVectorEnum.getId()));
            }
            // 标签异动指标分类
            for (TagVectorEnum tagVectorEnum : TagVectorEnum.TAG_ENUMS) {
                dataList.add(createSynRow(tagVectorEnum.getName(), tagVectorEnum.getId()));
            }
        }
    }

    private Object[] createSynRow(String name, long id) {
        return new Object[]{name, id};
    }

    /**
     * fieldKey0 holds the name, the same key synData writes. indexType and mainIndexId are omitted
     * when empty or null, so unknown rows carry only the id and an empty name.
     */
    private Map<String, Object> createSearchRow(Long id, String name, String indexType, Long mainIndexId) {
        Map<String, Object> map = new HashMap<>(8);
        map.put("id", id);
        map.put("fieldKey0", name);
        if (StringUtils.isNotEmpty(indexType)) {
            map.put("indexType", indexType);
        }
        if (mainIndexId != null) {
            map.put("mainIndexId", mainIndexId);
        }
        return map;
    }

    /**
     * Ids up to 7 are looked up in IndexVectorEnum as an int, larger ones in TagVectorEnum;
     * Math.toIntExact cannot overflow because that branch only sees ids of at most 7.
     */
    private static String getExtraIndexName(Long id) {
        String name = "";
        // 这里使用枚举的方法获取名称
        if (id <= 7) {
            name = IndexVectorEnum.getName(Math.toIntExact(id));
        } else {
            name = TagVectorEnum.getName(id);
        }
        return name;
    }

    /**
     * Never returns null; either value is null when that parameter is not stored. synData and
     * processUnknownIndex use it to find the schema number saved by createSchema.
     */
    public static Map<String, String> getAgentParam() {
        AppParam appParams = new AppParam(AppMetadataCache.getAppInfo("iba").getId(),
                "15", OrgUnitServiceHelper.getRootOrgId(), 0L);
        String indexvector = (String) SystemParamServiceHelper.loadAppParameterFromCache(appParams, "indexvector");
        String indexvectornumber = (String) SystemParamServiceHelper.loadAppParameterFromCache(appParams, "indexvectornumber");

        Map<String, String> paramMap = new HashMap<>(2);
        paramMap.put("indexvector", indexvector);
        paramMap.put("indexvectornumber", indexvectornumber);
        return paramMap;
    }
}
