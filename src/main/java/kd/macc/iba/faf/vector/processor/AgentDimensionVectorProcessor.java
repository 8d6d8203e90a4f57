/*
 * Keeps a vector repository of dimension members in step with its dimension configuration row.
 * createSchema registers an external table repository with callback routing, then stores the
 * repository id, schema number and status on that row. searchCallback answers a request for the
 * text of given member ids by looking them up in base data or assistant data. dataStateCallback
 * merges per-member results into the sync log. Both callbacks find the configuration row through
 * the vectorid that createSchema wrote, so createSchema must run first.
 */
package kd.macc.iba.faf.vector.processor;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.iba.faf.vector.VectorSchemaHelper;
import kd.macc.iba.faf.vector.dto.CreateSchemaResult;

/**
 * Intelligent Agent Dimension Vector Repository Processor.
 */
public class AgentDimensionVectorProcessor extends AbstractVectorProcessor {
    private static final Log log = LogFactory.getLog(AgentDimensionVectorProcessor.class);

    /**
     * Only when a non-empty schema number comes back does it write vectorid, vectorstatus A and
     * schemanumber to the configuration and save it. Every exception is logged and swallowed, so a
     * failure returns a result with repoId 0 and a null schemaNumber, and callers must check
     * schemaNumber.
     */
    @Override
    public CreateSchemaResult createSchema(DynamicObject dimensionDy) {
        CreateSchemaResult result = new CreateSchemaResult();
        // Declared outside the try so that the catch block can log the name.
        String repoName = "";
        try {
            long repoId = DB.genGlobalLongId();
            repoName = dimensionDy.getString("fieldproperty");
            String fieldNumber = dimensionDy.getString("fieldnumber");
            // The six random UUID characters make the number differ on each call. For example,
            // fieldnumber bos_org gives a value such as 3f9a1c_bos_org, which is 14 characters and
            // survives the truncation below whole.
            String repoNumber = UUID.randomUUID().toString().substring(0, 6) + "_" + fieldNumber;
            //Number of vector fields
            int fieldCount = 1;
            // Any fieldnumber containing bos_org or iba_listed_company gets a second field, so that
            // searchCallback's fieldKey1 short name has a field to land in. All other dimensions
            // declare only fieldKey0.
            if (fieldNumber.contains("bos_org") || fieldNumber.contains("iba_listed_company")) {
                fieldCount = 2;
            }
            //Synchronous callback service
            JSONObject mserviceCallBack = new JSONObject();
            //Sync status query
            JSONObject dataStateCallback = new JSONObject();
            dataStateCallback.put("cloudId", "macc");
            dataStateCallback.put("appId", "iba");
            dataStateCallback.put("serviceName", "IBADimensionVectorCallbackService");
            dataStateCallback.put("methodName", "dataState");
            //Query callback data to be vectorized
            JSONObject searchCallBack = new JSONObject();
            searchCallBack.put("cloudId", "macc");
            searchCallBack.put("appId", "iba");
            searchCallBack.put("serviceName", "IBADimensionVectorCallbackService");
            searchCallBack.put("methodName", "searchCallbackData");
            // Both callbacks route to the same service and differ only in methodName.
            mserviceCallBack.put("dataStateCallback", dataStateCallback);
            mserviceCallBack.put("searchCallBack", searchCallBack);
            Map<String, Object> param = new HashMap<>(8);
            param.put("fields", createFields(fieldCount));
            // The repository id is generated here and sent with the request. Callbacks later carry
            // it back as repoId, which is matched against the stored vectorid.
            param.put("repoId", repoId);
            //Knowledge base name (truncated to fewer than 30 characters)
            param.put("repoName", substring(repoName, 30));
            //Knowledge base number (truncated to fewer than 30 characters)
            param.put("repoNumber", substring(repoNumber, 30));
            //Repository type
            param.put("repoType", "table");
            param.put("external", true);
            //Vector model
            AppParam appParams = new AppParam(AppMetadataCache.getAppInfo("iba").getId(), Long.valueOf(OrgUnitServiceHelper.getRootOrgId()));
            // The vector model is an iba application parameter, read from cache for the root
            // organisation. If it is missing, no request is sent, and the thrown KDBizException
            // lands in the catch below, so the caller only sees an empty result.
            Object vectormodel = SystemParamServiceHelper.loadAppParameterFromCache(appParams, "vectormodel");
            if (Objects.isNull(vectormodel)) {
                throw new KDBizException(ResManager.loadKDString("未配置向量模型，需要先配置向量模型再进行同步向量库操作。路径：公共设置>应用>管理会计云>智能经营分析>向量模型。", "AgentDimensionVectorProcessor_0", "macc-faf-business"));
            }
            param.put("vectorModel", vectormodel);
            // The callback routing is sent as a JSON string, not as a nested object.
            param.put("mserviceCallBack", mserviceCallBack.toJSONString());
            String schemaNumber = VectorSchemaHelper.createSchemaVector(param);
            // A null or empty schema number leaves the configuration row untouched and unsaved.
            if (StringUtils.isNotEmpty(schemaNumber)) {
                result.setSchemaNumber(schemaNumber);
                result.setRepoId(repoId);
                dimensionDy.set("vectorid", repoId);
                dimensionDy.set("vectorstatus", "A");
                dimensionDy.set("schemanumber", schemaNumber);
                SaveServiceHelper.update(dimensionDy);
            }
        } catch (Exception e) {
            log.error("createSchema error: {}", repoName, e);
        }
        return result;
    }

    @Override
    public boolean synData(DynamicObject[] dataDys, Map<String, Object> synParam) {
        //Return success
        return true;
    }

    /**
     * Merges one batch of per-member results into the sync log and sets final statuses once every
     * expected member has reported. Missing data, repoId, configuration, relevance or knoDataIds
     * each end the call with no change. Concurrent callbacks are handled by an optimistic lock on
     * callbacknum inside the retry loop.
     */
    @Override
    public void dataStateCallback(String data) {
        log.info("dimDataStateCallback params: {}", data);
        if (StringUtils.isEmpty(data)) {
            return;
        }
        JSONObject params = JSONObject.parseObject(data);
        Long repoId = params.getLong("repoId");
        if (Objects.isNull(repoId)) {
            return;
        }
        QFilter vectoridQFilter = new QFilter("vectorid", "=", repoId);
        // The configuration is found through the repoId that createSchema stored as vectorid. Its
        // relevance value is the key to its sync log row.
        DynamicObject dimension = QueryServiceHelper.queryOne("iba_dim_vector_config", "id,relevance", vectoridQFilter.toArray());
        if (Objects.isNull(dimension)) {
            return;
        }
        long dimId = dimension.getLong("id");
        String relevance = dimension.getString("relevance");
        if (StringUtils.isEmpty(relevance)) {
            return;
        }
        String status = params.getString("status");
        //Callback data ID set
        Object knoDataIds = params.get("knoDataIds");
        if (Objects.isNull(knoDataIds)) {
            return;
        }
        // Unchecked cast: knoDataIds must arrive as a JSON array.
        List<Object> dataIds = (List) knoDataIds;
        log.info("dimDataStateCallback repoId = {} , dataIds size = {} ", repoId, dataIds.size());
        // Each pass rereads the log. A retry after a lost update therefore rebuilds the sets from
        // the tags another callback has just committed.
        while (true) {
            QFilter relevanceQFilter = new QFilter("relevance", "=", relevance);
            //Query log
            DynamicObject logdy = QueryServiceHelper.queryOne("iba_dim_vector_synlog", "id,callbacknum,synnum,billsuccess_tag,billfail_tag",
                    relevanceQFilter.toArray());
            //Log ID
            long logId = logdy.getLong("id");
            //Success callback record
            String billsuccess_tag = logdy.getString("billsuccess_tag");
            //Failure callback record
            String billfail_tag = logdy.getString("billfail_tag");
            //Number of callbacks in the log (for optimistic locking)
            int oldCallbackNum = logdy.getInt("callbacknum");
            //Success callback collection
            Set<String> success = new HashSet<>(0);
            // Tags are stored as comma-joined id strings, and an empty tag means no results of
            // that kind yet.
            if (StringUtils.isNotEmpty(billsuccess_tag)) {
                String[] split = billsuccess_tag.split(",");
                success.addAll(Arrays.asList(split));
            }
            //Failed callback collection
            Set<String> fail = new HashSet<>(0);
            if (StringUtils.isNotEmpty(billfail_tag)) {
                String[] split = billfail_tag.split(",");
                fail.addAll(Arrays.asList(split));
            }
            //Collection of current callback IDs
            Set<String> current = dataIds.stream().map(Object::toString).filter(id -> {
                // Only ids that parse as a long are kept, so a non-numeric entry is dropped
                // instead of failing the batch.
                try {
                    Long.parseLong(id);
                    return true;
                } catch (Exception ignore) {
                    return false;
                }
            }).collect(Collectors.toSet());
            // synnum is the number of members expected. total is the union of every id seen so
            // far, so an id reported twice counts once.
            int synNum = logdy.getInt("synnum");
            Set<String> total = new HashSet<>(success);
            total.addAll(fail);
            total.addAll(current);

            String logSynStatus = null;
            String dimSynStatus = null;
            // Statuses are set only once total reaches synnum, and they are decided from the tags
            // as they stood before this batch. For example, with synnum 3, success {1,2}, fail
            // empty and a successful batch {3}, total is 3 and both become C. With fail {2}
            // instead, the log gets D and the dimension C. A failed batch while success is empty
            // gives E for both.
            if (total.size() >= synNum) {
                if ("success".equals(status)) {
                    if (fail.isEmpty()) {
                        logSynStatus = "C";
                        dimSynStatus = "C";
                    } else {
                        logSynStatus = "D";
                        dimSynStatus = "C";
                    }
                } else {
                    if (success.isEmpty()) {
                        logSynStatus = "E";
                        dimSynStatus = "E";
                    } else {
                        logSynStatus = "D";
                        dimSynStatus = "D";
                    }
                }
            }
            // Any status other than the exact string success is handled as a failure. An id
            // already in the opposite tag is only logged, and it then sits in both tags.
            if ("success".equals(status)) {
                //Success
                Optional<String> duplicate = current.stream().filter(fail::contains).findFirst();
                if (duplicate.isPresent()) {
                    log.warn("dimension member id [" + duplicate.get() + "] duplicate in fail array");
                }
                success.addAll(current);
                billsuccess_tag = String.join(",", success);
            } else {
                //Failed
                Optional<String> duplicate = current.stream().filter(success::contains).findFirst();
                if (duplicate.isPresent()) {
                    log.warn("dimension member id [" + duplicate.get() + "] duplicate in success array");
                }
                fail.addAll(current);
                billfail_tag = String.join(",", fail);
            }
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    // The configuration status and the log row are written in one new transaction.
                    // A rollback after a lost update therefore also undoes the configuration
                    // update.
                    DBRoute dbRoute = DBRoute.of("fias");
                    //Updates the synchronous status of dimension configuration
                    if (StringUtils.isNotEmpty(logSynStatus) && StringUtils.isNotEmpty(dimSynStatus)) {
                        //Update dimension sync status
                        DB.update(dbRoute, "update t_iba_dimvectorconfig set fsynstatus=? where fid=?", new Object[]{dimSynStatus, dimId});
                        //Successful update
                        if ("success".equals(status)) {
                            // The row changes only if callbacknum still equals the value read, and
                            // callbacknum then becomes total.size(). For example, reading 2 with 3
                            // distinct ids seen writes 3.
                            int updateCount = DB.update(dbRoute, "update t_iba_dimension_synlog set fsynstatus=?, fbillsuccess_tag=?, fcallbacknum=? " +
                                    "where fid=? and fcallbacknum=?", new Object[]{logSynStatus, billsuccess_tag, total.size(), logId, oldCallbackNum});
                            //A row count other than one means another process updated the log concurrently, so roll back and retry
                            if (updateCount != 1) {
                                // continue leaves the try-with-resources block, so the handle
                                // closes with the rollback mark before the next pass rereads the
                                // log.
                                txHandle.markRollback();
                                continue;
                            }
                        } else {
                            // A failed batch writes only the fail tag, and the stored success tag
                            // is left as it is.
                            int updateCount = DB.update(dbRoute, "update t_iba_dimension_synlog set fsynstatus=?, fbillfail_tag=?, fcallbacknum=? " +
                                    "where fid=? and fcallbacknum=?", new Object[]{logSynStatus, billfail_tag, total.size(), logId, oldCallbackNum});
                            if (updateCount != 1) {
                                txHandle.markRollback();
                                continue;
                            }
                        }
                        log.info("dimDataStateCallback end synstatus = {}, callbackSize = {}", logSynStatus, total.size());
                        // Only a conditional update that hits one row reaches break. Apart from
                        // that, the loop ends only through an exception.
                        break;
                    } else {
                        //Only update log
                        if ("success".equals(status)) {
                            //Update success
                            int updateCount = DB.update(dbRoute, "update t_iba_dimension_synlog set fbillsuccess_tag=?, fcallbacknum=? " +
                                    "where fid=? and fcallbacknum=?", new Object[]{billsuccess_tag, total.size(), logId, oldCallbackNum});
                            // Same lock and retry rule as above, but fsynstatus and the
                            // configuration status stay unchanged while results are still
                            // outstanding.
                            if (updateCount != 1) {
                                txHandle.markRollback();
                                continue;
                            }
                        } else {
                            //Update failed
                            int updateCount = DB.update(dbRoute, "update t_iba_dimension_synlog set fbillfail_tag=?, fcallbacknum=? " +
                                    "where fid=? and fcallbacknum=?", new Object[]{billfail_tag, total.size(), logId, oldCallbackNum});
                            if (updateCount != 1) {
                                txHandle.markRollback();
                                continue;
                            }
                        }
                        log.info("dimDataStateCallback end callbackSize = {}", total.size());
                        break;
                    }
                } catch (Throwable e) {
                    // Any other error rolls back the new transaction and is rethrown, which also
                    // ends the loop.
                    log.error("dimDataStateCallback failed", e);
                    txHandle.markRollback();
                    throw e;
                }
            }
        }
        log.info("dimDataStateCallback end");
    }

    /**
     * Returns a JSON array of maps holding id and fieldKey0, plus fieldKey1 and orgtype for org
     * and listed-company members. Missing data, repoId, dataIds or configuration each give an
     * empty array.
     */
    @Override
    public String searchCallback(String data) {
        log.info("dimSearchCallback params: {}", data);
        List<Object> emptyList = Collections.emptyList();
        if (StringUtils.isEmpty(data)) {
            return SerializationUtils.toJsonString(emptyList);
        }
        JSONObject params = JSONObject.parseObject(data);
        Long repoId = params.getLong("repoId");
        //Vector data ID collection
        Object dataIds = params.get("dataIds");
        if (Objects.isNull(repoId) || Objects.isNull(dataIds)) {
            return SerializationUtils.toJsonString(emptyList);
        }
        List<Object> tmpDataIds = (List) dataIds;
        log.info("dimSearchCallback data id count is {}", tmpDataIds.size());
        // Every entry must parse as a long, since a non-numeric one throws NumberFormatException
        // out of the callback. The set drops duplicates, so [5,5,7] becomes {5,7}.
        Set<Long> dimIdSet = tmpDataIds.stream().map(o -> Long.parseLong(o.toString())).collect(Collectors.toSet());
        //Duplicate IDs in the request
        if (tmpDataIds.size() != dimIdSet.size()) {
            log.warn("dimSearchCallback data id duplicate, after remove duplicate count is {}", dimIdSet.size());
        }
        QFilter vectorQFilter = new QFilter("vectorid", "=", repoId);
        DynamicObject dimensionDy = QueryServiceHelper.queryOne("iba_dim_vector_config", "id,fieldnumber,fieldtype,schemanumber", vectorQFilter.toArray());
        if (Objects.isNull(dimensionDy)) {
            return SerializationUtils.toJsonString(emptyList);
        }
        // searchAgentDimension removes every id it finds from dimIdSet, so it must run first.
        // processUnknownDimension then sees only the ids no member matched.
        List<Map<String, Object>> dataList = new ArrayList<>(8);
        //Try querying the dimension
        searchAgentDimension(dimIdSet, dataList, dimensionDy);
        //Handle IDs without a matching dimension member
        processUnknownDimension(dimIdSet, dataList, dimensionDy);
        //Return the result
        String searchResult = SerializationUtils.toJsonString(dataList);
        log.info("dimSearchCallback result: {}", searchResult);
        return searchResult;
    }

    /**
     * Query member dimensions.
     *
     * @param dimIdSet      ID sets that have not been retrieved
     * @param dataList      Return data sets
     * @param dimensionDy   Dimension configuration
     */
    private void searchAgentDimension(Set<Long> dimIdSet, List<Map<String, Object>> dataList, DynamicObject dimensionDy) {
        if (dimIdSet.isEmpty()) {
            return;
        }
        // fieldnumber is a comma list. It holds entity numbers for Basedata dimensions and numeric
        // group ids for assistant data.
        String fieldNumberStr = dimensionDy.getString("fieldnumber");
        String fieldType = dimensionDy.getString("fieldtype");
        String[] fieldNumbers = fieldNumberStr.split(",");
        if ("Basedata".equals(fieldType)) {
            QFilter qFilter = new QFilter("id", "in", dimIdSet);
            for (String entityNumber : fieldNumbers) {
                String field = "id,name";
                //Some items have short names
                if ("bos_org".equals(entityNumber)) {
                    //Organization is simplename
                    field = "id,name,simplename";
                } else if ("iba_listed_company".equals(entityNumber)) {
                    //Listed companies use shorter_name
                    field = "id,name,shorter_name";
                }
                DynamicObjectCollection baseData = QueryServiceHelper.query(entityNumber, field, qFilter.toArray());
                for (DynamicObject dy : baseData) {
                    // Each found id leaves dimIdSet at once. fieldKey0 and fieldKey1 follow the
                    // fieldKeyN naming from createFields, and orgtype tells org rows from
                    // listed-company rows.
                    Long id = dy.getLong("id");
                    dimIdSet.remove(id);
                    String name = dy.getString("name");
                    Map<String, Object> map = new HashMap<>(8);
                    map.put("id", id);
                    map.put("fieldKey0", name);
                    if ("bos_org".equals(entityNumber)) {
                        map.put("fieldKey1", dy.getString("simplename"));
                        map.put("orgtype", "org");
                    } else if ("iba_listed_company".equals(entityNumber)) {
                        map.put("fieldKey1", dy.getString("shorter_name"));
                        map.put("orgtype", "company");
                    }
                    dataList.add(map);
                }
            }
        } else {
            //Assistant data: the field numbers hold group IDs
            Set<Long> groups = new HashSet<>(8);
            // Every entry must parse as a long, and members match only when they belong to one of
            // these groups.
            for (String groupIdStr : fieldNumbers) {
                groups.add(Long.parseLong(groupIdStr));
            }
            QFilter qFilter = new QFilter("id", "in", dimIdSet);
            qFilter.and("group", "in", groups);
            DynamicObjectCollection bos_assistantdata_detail = QueryServiceHelper.query("bos_assistantdata_detail", "id,name", qFilter.toArray());
            for (DynamicObject dy : bos_assistantdata_detail) {
                Long id = dy.getLong("id");
                dimIdSet.remove(id);
                String name = dy.getString("name");
                Map<String, Object> map = new HashMap<>(4);
                map.put("id", id);
                map.put("fieldKey0", name);
                dataList.add(map);
            }
        }
    }

    /**
     * Unknown dimension processing.
     *
     * @param dimIdSet      ID set not retrieved
     * @param dataList      Return data set
     * @param dimensionDy   Dimension configuration
     */
    private void processUnknownDimension(Set<Long> dimIdSet, List<Map<String, Object>> dataList, DynamicObject dimensionDy) {
        // Every unmatched id still gets an entry, with an empty fieldKey0, so each requested id is
        // answered.
        if (dimIdSet.isEmpty()) {
            return;
        }
        for (Long dimId : dimIdSet) {
            Map<String, Object> map = new HashMap<>(4);
            map.put("id", dimId);
            map.put("fieldKey0", "");
            dataList.add(map);
        }
        // The schema number and a fresh copy of the unmatched ids go to a
        // DeleteInvalidVectorDataTask submitted through ThreadPools.executeOnce.
        String schemaNumber = dimensionDy.getString("schemanumber");
        ThreadPools.executeOnce("deleteInvalidDimensionVector", new DeleteInvalidVectorDataTask(schemaNumber, new ArrayList<>(dimIdSet)));
    }

    /**
     * Keeps at most maxLength - 1 characters. With a limit of 30, a 35-character name becomes its
     * first 29, and so does a name of exactly 30. Null, empty input, or a limit below 1 returns
     * the input unchanged.
     */
    private String substring(String str, int maxLength) {
        if (StringUtils.isEmpty(str) || maxLength < 1) {
            return str;
        }
        if (str.length() >= maxLength) {
            return str.substring(0, maxLength - 1);
        } else {
            return str;
        }
    }
}
