/*
 * Builds the JSON payload for an index lineage (value tree) view: it finds a lineage scheme for an
 * index, loads values for every index in that scheme, formats them, and wraps them with filter
 * descriptors. Values come from the scheme's index model table when possible; otherwise each index
 * falls back to a trial-calculation query. Both public entry points go through getIndexTreeValues
 * and then assembleIndexTreeResponse. The IndexTreeDimFilter is shared mutable state.
 * loadIndexModelData may flag it for update, and the target index narrows it to one dimension
 * combination that the other indexes and the response then reuse, so the target index must be
 * valued first.
 */
package kd.macc.iba.compose.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.macc.iba.compose.DimFilterHelper;
import kd.macc.iba.compose.service.dto.IndexTreeDimFilter;
import kd.macc.iba.compose.service.dto.IndexTreeFrontParam;
import kd.macc.iba.compose.service.dto.IndexTreeResultNode;
import kd.macc.iba.compose.service.dto.QueryDimensionFilter;
import kd.macc.iba.compose.service.dto.QueryIndexTreeParam;
import kd.macc.iba.diagnosis.enums.ChartUnitEnum;
import kd.macc.iba.diagnosis.enums.EvaluationTypeEnum;
import kd.macc.iba.enums.FasIndexComparisonEnum;
import kd.macc.iba.enums.SearchMode;
import kd.macc.iba.faf.qfilter.ValueNameDTO;
import kd.macc.iba.fasindex.FasIndexHelper;
import kd.macc.iba.fasindex.QueryFasIndexParam;
import kd.macc.iba.helper.SystemParamHelper;
import kd.macc.iba.model.agent.AgentIndex;
import kd.macc.iba.model.index.FasIndex;

import org.apache.commons.lang.ArrayUtils;

/**
 * 【指标血缘】
 * 查询指标血缘结构树
 */
public class ComposeIndexTreeDataService {

    private static final Log log = LogFactory.getLog(ComposeIndexTreeDataService.class);

    /**
     * 血缘方案过滤器的维度编码
     */
    public static final String INDEX_TREE_NUMBER = "index_tree_number";

    /**
     * 查询指标血缘结构树数据
     * @param param 入参
     * @return 前端树结构
     */
    public JSONObject queryIndexTreeWithValues(QueryIndexTreeParam param){
        log.info("macc-iba，指标血缘入参：{}", JSON.toJSONString(param));
        // 1.校验入参
        if (param == null || StringUtils.isEmpty(param.getOrgNumber()) || StringUtils.isEmpty(param.getPeriodNumber())) {
            // Validation runs before any lookup. A null param or a blank org or period number
            // fails here, not deeper in the loading code.
            throw new KDBizException(ResManager.loadKDString("指标血缘入参不合法。", "ComposeIndexTreeDataService_0", "macc-iba-business", new Object[0]));
        }
        Long agentIndexId = param.getAgentIndexId();
        Long fasIndexId = param.getFasIndexId();
        // 2.获取 AI语义指标 和指标管理对象
        DynamicObject agentIndex = BusinessDataServiceHelper.loadSingle("iba_agentindex", new QFilter("id", "=", agentIndexId).and("enable", "=", "1").toArray());

        // 3.获取【AI语义指标】中的维度主数据对象
        Map<String, DynamicObject> dimensionMap = getDimensions(agentIndex);

        // 4.根据指标ID和分析视角获取指标血缘方案,返回血缘方案主数据
        List<DynamicObject> matchedTrees = getMatchedIndexTrees(fasIndexId, param.getAnalyzeTypes(), param.getSearchMode());

        // 5.根据参数、维度主数据组装维度过滤器
        IndexTreeDimFilter dimFilter = DimFilterHelper.buildDimFilter(param.getDimFilters(), dimensionMap, param.getPeriodNumber());

        // 6.处理指标值
        DynamicObject selectedTree = matchedTrees.get(0);
        // matchedTrees is never empty here, because getMatchedIndexTrees throws when nothing
        // matches. It is sorted by modify time, newest first, so the most recently modified scheme
        // is used. getIndexTreeValues may also narrow dimFilter in place before the response is
        // built from it.
        List<IndexTreeResultNode> valueList  = getIndexTreeValues(agentIndexId, fasIndexId, selectedTree, dimFilter);
        // An empty list means the target index itself produced no node (for example, its trial
        // calculation threw). That is reported as error 10005, using the AI semantic index name.
        if (CollectionUtils.isEmpty(valueList)) {
            throw new KDBizException(new ErrorCode("10005", ResManager.loadKDString("已找到与“%s”相关的指标血缘信息，但未查询到指标数据，建议以下操作：", "ComposeIndexTreeDataService_4", "macc-iba-business", new Object[]{agentIndex.getString("name")})), new Object[0]);
        }
        // 7.组装前端结构
        List<ValueNameDTO> treeInfos = matchedTrees.stream().map(t -> new ValueNameDTO(t.getString("id"), t.getString("name"))).collect(Collectors.toList());
        // treeInfos lists every matched scheme as id/name pairs, so the front end can offer the
        // other schemes while only the first is shown.
        return assembleIndexTreeResponse(param, treeInfos, dimFilter, valueList, selectedTree);
    }
    /**
     * 查询指标血缘数据
     * @param param 入参
     * @param filters 过滤器
     * @param indexTreeFilter 指标血缘树维度
     * @return 返回前端结构
     */
    public JSONObject queryIndexTreeDataById(IndexTreeFrontParam param, List<QueryDimensionFilter> filters, QueryDimensionFilter indexTreeFilter) {
        log.info("macc-iba，指标血缘入参：param：{}，filters：{}，indexTreeFilter：{}", JSON.toJSONString(param), JSON.toJSONString(filters), JSON.toJSONString(indexTreeFilter));
        // 1.校验入参
        if (param == null || StringUtils.isEmpty(param.getOrgNumber()) || StringUtils.isEmpty(param.getPeriodNumber())) {
            throw new KDBizException(ResManager.loadKDString("指标血缘入参不合法。", "ComposeIndexTreeDataService_0", "macc-iba-business", new Object[0]));
        }
        // 2.获取价值树schema主数据
        long selectedId = Long.parseLong(indexTreeFilter.getSelectedValues().get(0).getValue());
        // The scheme is taken from the first selected value of the scheme filter, whose value is
        // parsed as a long id. Only enabled schemes are loaded, so a disabled or unknown id leads
        // to error 10004 below.
        DynamicObject indexTree = BusinessDataServiceHelper.loadSingle("iba_valuetreeschema", new QFilter("id", "=", selectedId).and("enable", "=", "1").toArray());
        if (indexTree == null) {
            throw new KDBizException(new ErrorCode("10004", ResManager.loadKDString("未找到相关指标血缘信息，建议前往电脑端“智能经营分析>指标价值树方案”进行配置。", "ComposeIndexTreeDataService_5", "macc-iba-business", new Object[0])), new Object[0]);
        }
        // The ids arrive as strings in the front-end param. Long.valueOf throws
        // NumberFormatException for null or non-numeric text.
        Long agentIndexId = Long.valueOf(param.getAgentIndexId());
        Long fasIndexId = Long.valueOf(param.getFasIndexId());
        // The AI semantic index is loaded here only to put its name into the 10005 message below.
        DynamicObject agentIndex = BusinessDataServiceHelper.loadSingle("iba_agentindex", new QFilter("id", "=", agentIndexId).and("enable", "=", "1").toArray());
        // 3.构建过滤器
        IndexTreeDimFilter dimFilter = DimFilterHelper.buildDimFilter(filters, param.getPeriodNumber());
        // 4.处理指标值
        List<IndexTreeResultNode> valueList  = getIndexTreeValues(agentIndexId, fasIndexId, indexTree, dimFilter);
        // Unlike queryIndexTreeWithValues, the filter is built from the submitted filters without
        // the agent index's dimension map, and the scheme's own filter values are passed through
        // to the response unchanged.
        if (CollectionUtils.isEmpty(valueList)) {
            throw new KDBizException(new ErrorCode("10005", ResManager.loadKDString("已找到与“%s”相关的指标血缘信息，但未查询到指标数据，建议前往“智能经营分析>指标管理”检查指标。", "ComposeIndexTreeDataService_4", "macc-iba-business", new Object[]{agentIndex == null ? "" : agentIndex.getString("name")})), new Object[0]);
        }
        // 5.组装前端结构
        return assembleIndexTreeResponse(param, indexTreeFilter.getFilterValues(), dimFilter, valueList, indexTree);
    }
    /**
     * 从维度登记表体中获取AI语义指标的维度配置
     * @param agentIndex AI语义指标
     */
    private Map<String, DynamicObject> getDimensions(DynamicObject agentIndex) {
        // Keys are the dimension numbers from the dimentry rows. Collectors.toMap throws
        // IllegalStateException if two rows share a dimension number. A null agentIndex (not found
        // or not enabled) yields null here.
        Map<String, DynamicObject> dimensionMap = Optional.ofNullable(agentIndex)
                .map(t -> t.getDynamicObjectCollection("dimentry")
                        .stream().collect(Collectors.toMap(e -> e.getString("dimension" + "." + "number"),
                                e -> e.getDynamicObject("dimension")))).orElse(null);
        // Both a missing agent index and one with no dimension rows end in the same business
        // exception.
        if (dimensionMap == null || dimensionMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("未找到“AI语义指标”中的维度信息。", "ComposeIndexTreeDataService_2", "macc-iba-business", new Object[0]));
        }
        return dimensionMap;
    }
    /**
     * 获取指标对应的多个指标血缘方案，且指标血缘方案必须为启用状态，并按修改时间降序排序
     * 需要时仅保留包含该指标且该指标为非叶子节点的方案
     * @param indexId 指标id
     * @param analyzeTypeList 分析视角
     * @param searchMode 搜索模式
     * @return 价值树方案信息集合
     */
    private List<DynamicObject> getMatchedIndexTrees(Long indexId, List<String> analyzeTypeList, SearchMode searchMode){
        // 基础过滤条件
        QFilter filterByEnable = new QFilter("status", "=", "C")
                .and("enable", "=", "1");

        // 指标作为顶层指标
        QFilter filterByTopIndex = new QFilter("topindex.id", "=", indexId);

        // 指标存在于分录表体且启用
        QFilter filterByEntryEntity = new QFilter("entryentity.isuse", "=", "1")
                .and("entryentity.fasindex.id", "=", indexId);

        // A scheme matches when it has status C, is enabled, and either has this index as its top
        // index or lists it in an entry row with isuse set.
        QFilter combinedFilter = filterByEnable.and(filterByTopIndex.or(filterByEntryEntity));

        // 精准搜索时按指标分析视角精准过滤
        if(searchMode == SearchMode.ACCURATE){
            // 按分析视角编码过滤，且分析视角需启用
            combinedFilter = combinedFilter.and(new QFilter("analysistype.fbasedataid.number", "in", analyzeTypeList)
                    .and("analysistype.fbasedataid.enable", "=", "1"));
        }
        // Only the listed fields are loaded. indexdatainfo_tag holds the tree JSON used for the
        // leaf check, and modifytime drives the newest-first ordering.
        DynamicObject[] results = BusinessDataServiceHelper.load("iba_valuetreeschema",
                "topindex, entryentity, fasindex, isuse, indexdatainfo_tag, indexmodel, analysistype, modifytime",
                combinedFilter.toArray());

        // 提取出有效schema方案 并按修改时间降序
        List<DynamicObject> filtered = ArrayUtils.isEmpty(results) ? Collections.emptyList() :
                Arrays.stream(results)
                        .filter(Objects::nonNull)
                        .filter(obj -> CollectionUtils.isNotEmpty(obj.getDynamicObjectCollection("analysistype")))
                        .sorted(Comparator.comparing(
                                obj -> obj.getDate("modifytime"),
                                Comparator.nullsLast(Comparator.reverseOrder())
                        ))
                        .collect(Collectors.toList());
        // 判断是否需要过滤结构树 只保留该指标为非叶子节点的方案
        if(needFilterLeafIndex(analyzeTypeList, filtered)){
            // The leaf filter runs after sorting, so the surviving schemes keep their newest-first
            // order.
            filtered = filtered.stream().filter(obj -> {
                String tagJson = obj.getString("indexdatainfo_tag");
                // A scheme without tree JSON cannot prove the index is a non-leaf, so it is
                // dropped.
                if(StringUtils.isEmpty(tagJson)){
                    return false;
                }
                JSONArray jsonArray = JSONArray.parseArray(tagJson);
                // This keeps the scheme only if the index appears somewhere in its tree with at
                // least one child.
                return containsFirstNonLeafNode(jsonArray, indexId);
            }).collect(Collectors.toList());
        }

        // Error 10004 covers both cases: no scheme matched the query, or every match was removed
        // by the leaf filter.
        if (CollectionUtils.isEmpty(filtered)) {
            throw new KDBizException(new ErrorCode("10004", ResManager.loadKDString("未找到相关指标血缘信息，建议前往电脑端“智能经营分析>指标价值树方案”进行配置。", "ComposeIndexTreeDataService_5", "macc-iba-business", new Object[0])), new Object[0]);
        }
        return filtered;
    }
    /**
     * 判断是否需要过滤掉指标为叶子节点的方案：启用的分析视角中不存在关联分析视角且不过滤叶子指标的情况时返回true
     */
    private boolean needFilterLeafIndex(List<String> analyzeTypeList, List<DynamicObject> filtered) {
        // The analysis types come from two places. When numbers are given, they are loaded by
        // number. Otherwise they are collected from every candidate scheme's analysistype rows.
        Set<DynamicObject> analyzeList;
        if(CollectionUtils.isNotEmpty(analyzeTypeList)){
            QFilter filter = new QFilter("number", "in", analyzeTypeList);
            DynamicObject[] analyzes = BusinessDataServiceHelper.load("iba_agent_anatype", "number, asso_anatype, filterleafindex, enable", filter.toArray());
            analyzeList = new HashSet<>(Arrays.asList(analyzes));
        }else {
            analyzeList = filtered.stream()
                    .flatMap(tree -> {
                        DynamicObjectCollection analyzeCollection = tree.getDynamicObjectCollection("analysistype");
                        return analyzeCollection != null ? analyzeCollection.stream() : Stream.empty();
                    })
                    .map(analyze -> analyze.getDynamicObject("fbasedataid"))
                    .collect(Collectors.toSet());
        }
        // Disabled types are ignored. The result is true unless some enabled type has asso_anatype
        // "1" and filterleafindex false. Example: one enabled type with asso_anatype "1" and
        // filterleafindex false gives false, so schemes where the index is a leaf are kept. An
        // empty set gives true, so the leaf filter is applied.
        return analyzeList.stream().filter(t -> "1".equals(t.getString("enable")))
                .noneMatch(t -> "1".equals(t.getString("asso_anatype")) && Boolean.FALSE.equals(t.getBoolean("filterleafindex")));
    }

    /**
     * 递归判断非operator节点中是否存在指定指标id的节点，且该节点有子节点
     */
    private boolean containsFirstNonLeafNode(JSONArray nodes, Long targetId) {
        // A null or empty array ends the recursion, and so does a null id, which never matches.
        if (nodes == null || nodes.isEmpty() || targetId == null) {
            return false;
        }
        for (int i = 0; i < nodes.size(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            // Operator nodes are skipped together with their children, so an index nested only
            // under an operator node is never found.
            if (node == null || "operator".equals(node.getString("type"))) {
                continue;
            }
            Long nodeId = node.getLong("id");
            JSONArray children = node.getJSONArray("children");
            // A match needs the same id and a non-empty children array. A leaf occurrence does not
            // stop the search.
            if (targetId.equals(nodeId) && children != null && !children.isEmpty()) {
                return true;
            }
            // This is a depth-first search. If the index is a leaf in one branch but has children
            // in another, the later occurrence still returns true.
            if (containsFirstNonLeafNode(children, targetId)) {
                return true;
            }
        }
        return false;
    }
    /**
     * 处理指标值
     * @param agentIndexId AI语义指标id
     * @param fasIndexId 当前指标id
     * @param indexTree 指标血缘方案信息
     * @param indexTreeDimFilter 维度过滤器
     * @return 指标
     */
    private List<IndexTreeResultNode> getIndexTreeValues(Long agentIndexId, Long fasIndexId, DynamicObject indexTree, IndexTreeDimFilter indexTreeDimFilter){
        // 从指标模型数据表中批量获取指标值
        Map<Long,Map<String,Map<String,Object>>> valueMapByIndexId = loadIndexModelData(indexTree, indexTreeDimFilter);

        // 组装指标集合
        DynamicObjectCollection entryEntity = indexTree.getDynamicObjectCollection("entryentity");
        // Only entry rows with isuse true are included, keyed by fasindex id. Collectors.toMap
        // throws if two used rows carry the same fasindex id.
        Map<Long, DynamicObject> indexDynamicObjectMap = entryEntity.stream().filter(e -> Boolean.TRUE.equals(e.getBoolean("isuse")))
                .collect(Collectors.toMap(e -> e.getLong("fasindex"+".id"), e -> e.getDynamicObject("fasindex")));
        // The top index is always added and overrides an entry row with the same id.
        indexDynamicObjectMap.put(indexTree.getLong("topindex"+".id"),indexTree.getDynamicObject("topindex"));
        log.info("macc-iba，指标血缘，指标树中指标集合：{}", indexDynamicObjectMap.values().stream().map(dy->dy.getString("name")).collect(Collectors.joining(",")));

        // 先处理当前查询指标
        IndexTreeResultNode targetValue = getIndexTreeValue(agentIndexId, indexDynamicObjectMap.get(fasIndexId), indexTreeDimFilter, valueMapByIndexId.get(fasIndexId), true);
        // 当前指标处理出错则返回空集合
        if (targetValue == null ) {
            // When the target index yields no node, the other indexes are not queried at all. Both
            // callers turn this empty list into error 10005.
            return Collections.emptyList();
        }
        // 如果维度过滤器需要更新，则后续查询使用更新后的过滤器
        if (indexTreeDimFilter.isNeedUpdateDimFilter()) {
            // By this point the target index has already pinned each unresolved dimension to one
            // value. The loop below relies on that narrowed filter.
            log.info("macc-iba，指标血缘，更新后的维度过滤器，：{}", JSON.toJSONString(indexTreeDimFilter));
        }

        // 处理其他指标
        Map<Long, IndexTreeResultNode> indexTreeValueMap = new HashMap<>(8);
        // The target goes in first so the loop skips it and does not query it a second time.
        indexTreeValueMap.put(fasIndexId, targetValue);
        // The iteration order comes from a HashMap, so the returned list is unordered. The front
        // end must relate nodes to the tree by id.
        for (Map.Entry<Long, DynamicObject> entry : indexDynamicObjectMap.entrySet()) {
            Long indexKey = entry.getKey();
            if (indexTreeValueMap.containsKey(indexKey)) {
                continue;
            }
            // Non-target indexes that fail return null and are left out silently. Their nodes are
            // simply missing from the result.
            IndexTreeResultNode value = getIndexTreeValue(agentIndexId, entry.getValue(), indexTreeDimFilter, valueMapByIndexId.get(indexKey), false);
            if (value != null) {
                indexTreeValueMap.put(indexKey, value);
            }
        }
        return new ArrayList<>(indexTreeValueMap.values());
    }

    /**
     * 从指标模型数据表中批量获取指标值
     * @param indexTree 指标血缘方案
     * @param indexTreeDimFilter 维度过滤器
     * @return 指标主键(fasindex, topindex) -> （维度=值组合键 -> role1 -> value, role2 -> value2）
     */
    private Map<Long,Map<String,Map<String,Object>>> loadIndexModelData(DynamicObject indexTree, IndexTreeDimFilter indexTreeDimFilter){
        // 指标主键(fasindex, topindex) -> （维度=值组合键 -> role1 -> value, role2 -> value2）
        Map<Long, Map<String, Map<String, Object>>> valueMapByIndexId = new HashMap<>(8);
        // 获取血缘树绑定的指标模型
        DynamicObject indexModel = Optional.ofNullable(indexTree)
                .map(t -> t.getDynamicObject("indexmodel"))
                .map(m -> m.getLong("id"))
                .map(id -> BusinessDataServiceHelper.loadSingle(id, "iba_indexmodel"))
                .orElse(null);
        // Without a bound index model, an empty map is returned and every index goes through the
        // trial-calculation path.
        if(indexModel == null){
            return valueMapByIndexId;
        }
        // 过滤的维度与指标模型中的维度一一对应的检测（组织，期间维度也要检测在内）
        Set<String> modelDimFieldSet = indexModel.getDynamicObjectCollection("dimensionentry")
                .stream().map(dim -> dim.getString("dimension"+"."+"number"))
                .collect(Collectors.toSet());
        // 过滤器中的维度与指标模型中的维度对应不上时则需要更新过滤器
        if(!modelDimFieldSet.equals(new HashSet<>(indexTreeDimFilter.getSelectedFields()))){
            // The model's dimensions and the filter's selected fields are compared as sets, so
            // order does not matter. On a mismatch the table is not queried; the filter is
            // flagged, and the target index's trial calculation will narrow it.
            indexTreeDimFilter.setNeedUpdateDimFilter(true);
            return valueMapByIndexId;
        }
        // 指标模型数据表名
        String tableName = indexModel.getString("tablenumberview");
        // A model with no view table name also falls back to trial calculation for all indexes.
        if(StringUtils.isEmpty(tableName)){
            return valueMapByIndexId;
        }
        // Each row of the model table carries one value type for one index and one dimension
        // combination, so the dimension columns are selected alongside the value.
        String selectFields = "index_pk, index_value, index_valuetype, "+ String.join(", ", indexTreeDimFilter.getSelectedFields());
        // The query is limited by the filter's QFilter. try-with-resources closes the DataSet even
        // when reading fails.
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(ComposeIndexTreeDataService.class.getName(), tableName, selectFields, indexTreeDimFilter.getDimQFilter().toArray(),null)) {
            for (Row row : dataSet) {
                Long indexPk = row.getLong("index_pk");
                String value = row.getString("index_value");
                String valueType = row.getString("index_valuetype");

                // The key joins "field=value" pairs in selected-field order. Example: fields [org,
                // period] with values 100 and 202401 give "org=100|period=202401". A null value
                // becomes the text "null".
                StringBuilder dimKeyBuilder = new StringBuilder();
                List<String> selectedFields = indexTreeDimFilter.getSelectedFields();
                int size = selectedFields.size();
                Map<String, Object> dimValues = new LinkedHashMap<>(size*2);
                for (int i = 0; i < size; i++) {
                    String dim = selectedFields.get(i);
                    Object dimValue = row.get(dim);
                    dimValues.put(dim, dimValue);
                    dimKeyBuilder.append(dim).append("=").append(dimValue);
                    if (i != size - 1) {
                        // 最后不拼接|
                        dimKeyBuilder.append("|");
                    }
                }
                String dimKey = dimKeyBuilder.toString();
                // Rows for the same index and key merge into one record. Example: two rows with
                // value types C_00 and C_01 give {C_00: v1, C_01: v2, org: 100, period: 202401}.
                Map<String, Map<String, Object>> dimMap = valueMapByIndexId.computeIfAbsent(indexPk, k -> new HashMap<>());
                Map<String, Object> recordMap = dimMap.computeIfAbsent(dimKey, k -> new LinkedHashMap<>());
                recordMap.put(valueType, value);
                for(Map.Entry<String, Object> entry : dimValues.entrySet()){
                    // putIfAbsent means a value-type key wins over a dimension column of the same
                    // name. The dimension values let the target pin the filter later.
                    recordMap.putIfAbsent(entry.getKey(), entry.getValue());
                }
            }
        }catch (Exception e){
            // Any failure is logged and whatever rows were read before it stay in the returned
            // map, so the result may be partial.
            log.error(String.format("macc-iba，指标血缘，查询指标模型数据失败，tableName：%s，selectFields：%s，dimQFilter：%s，error：%s",
                    tableName, selectFields, JSON.toJSONString(indexTreeDimFilter.getDimQFilter()), e.getMessage()), e);
        }
        log.info("macc-iba，指标血缘，valueMapByIndexId：{}", JSON.toJSONString(valueMapByIndexId));
        return valueMapByIndexId;
    }

    /**
     * 处理指标值，返回索引树结果节点对象
     * @param agentIndexId AI语义指标id
     * @param index 当前指标
     * @param indexTreeDimFilter 过滤器
     * @param valueMap 指标模型数据表中批量获取的指标值
     * @return 血缘方案指标
     */
    private IndexTreeResultNode getIndexTreeValue(Long agentIndexId, DynamicObject index,
                                                  IndexTreeDimFilter indexTreeDimFilter, Map<String,Map<String,Object>> valueMap, boolean isTargetIndex){
        // indexKey is the column name under which the trial-calculation DataSet returns this
        // index's own value.
        Long fasIndexId = index.getLong("id");
        String number = index.getString("number");
        String indexKey = "_index_" + number;
        int precision = SystemParamHelper.getIndexDisplayPrecision();
        // 优先从指标模型数据表中获取指标值
        if (!isTargetIndex && indexTreeDimFilter.isNeedUpdateDimFilter() && valueMap != null && indexTreeDimFilter.getUseDimFilterKey() != null) {
            // For non-target indexes after narrowing, only the combination chosen by the target is
            // kept; a target without a row chose none. If that key is absent, the single entry maps to null.
            String dimFilterKey = indexTreeDimFilter.getUseDimFilterKey();
            valueMap = Collections.singletonMap(dimFilterKey, valueMap.get(dimFilterKey));
        }
        // 有固定维度组合 或 拥有一组明确的维度时，直接返回指标值
        if (valueMap != null && valueMap.size() == 1) {
            // The model data is used only when exactly one combination exists. With zero or
            // several, the code falls through to trial calculation. A missing value type becomes
            // the text "null", which isInvalidNumber rejects.
            Map.Entry<String, Map<String, Object>> entry = valueMap.entrySet().iterator().next();
            String dimKey = entry.getKey();
            Map<String, Object> map = entry.getValue();
            IndexTreeResultNode node = buildIndexTreeValue(index, String.valueOf(map.get(FasIndexComparisonEnum.C_00.getCode())),
                    String.valueOf(map.get(FasIndexComparisonEnum.C_01.getCode())), String.valueOf(map.get(FasIndexComparisonEnum.C_03.getCode())), precision);
            // Only the target index narrows the filter. It records this record's key so later
            // indexes pick the same combination, and pins the dimensions from the record.
            if (isTargetIndex && indexTreeDimFilter.isNeedUpdateDimFilter()) {
                indexTreeDimFilter.setUseDimFilterKey(dimKey);
                updateDimFilterFromMap(indexTreeDimFilter, map);
            }
            return node;
        }
        // 备选:从试计算接口获取指标值
        String comparisonTypes = String.join(",", FasIndexComparisonEnum.C_00.getCode(), FasIndexComparisonEnum.C_01.getCode(), FasIndexComparisonEnum.C_03.getCode());
        // The trial calculation asks for the C_00, C_01 and C_03 comparison types under the
        // current dimension filter.
        QueryFasIndexParam queryFasIndexParam = new QueryFasIndexParam(fasIndexId, comparisonTypes, indexTreeDimFilter.getDimFilter());
        try(DataSet dataSet = FasIndexHelper.queryFasIndexData(agentIndexId, queryFasIndexParam)){
            // 取第一行指标值非空的数据
            Row validRow = null;
            // Rows whose own index column is null are skipped. Only the first row with a value is
            // used, and any other rows are ignored.
            while (dataSet.hasNext()) {
                Row current = dataSet.next();
                if (current.getBigDecimal(indexKey) != null) {
                    validRow = current;
                    break;
                }
            }
            // When no row qualifies, all three values are empty strings, so buildIndexTreeValue
            // returns a node without values.
            IndexTreeResultNode node = buildIndexTreeValue(index,
                    validRow == null ? "" : String.valueOf(validRow.get(indexKey)),
                    validRow == null ? "" : String.valueOf(validRow.get(FasIndexComparisonEnum.C_01.getFieldName())),
                    validRow == null ? "" : String.valueOf(validRow.get(FasIndexComparisonEnum.C_03.getFieldName())),
                    precision);
            // The target pins its unresolved dimensions from the row it used, so non-target
            // indexes query the same combination.
            if (isTargetIndex && indexTreeDimFilter.isNeedUpdateDimFilter() && validRow != null) {
                updateDimFilterFromRow(indexTreeDimFilter, validRow);
            }
            return node;
        }catch (Exception e){
            // Any exception inside the try, including those from building or narrowing, is logged
            // and leads to a null result.
            log.error(String.format("macc-iba，指标血缘，【试计算】获取指标值失败，indexNumber：%s，error：%s",
                    number, e.getMessage()), e);
        }
        return null;
    }

    /**
     * Each filter that does not already hold exactly one selected value is pinned to the record's
     * value for that dimension. Both the filter's selectedValues and the dimFilter entry keyed by
     * dimension id are replaced.
     */
    private void updateDimFilterFromMap(IndexTreeDimFilter indexTreeDimFilter, Map<String, Object> map) {
        List<QueryDimensionFilter> filters = indexTreeDimFilter.getFilters();
        Map<Long, Object[]> dimFilter = indexTreeDimFilter.getDimFilter();
        for (QueryDimensionFilter filter : filters) {
            List<ValueNameDTO> selected = filter.getSelectedValues();
            if (CollectionUtils.isEmpty(selected) || selected.size() != 1) {
                // A dimension missing from the record becomes the text "null", and its display
                // name is looked up from the filter's value-name map.
                String val = String.valueOf(map.get(filter.getDimension().getNumber()));
                selected = Collections.singletonList(new ValueNameDTO(val, filter.getValueNameMap().get(val)));
                filter.setSelectedValues(selected);
                dimFilter.put(filter.getDimension().getId(), new String[]{val});
            }
        }
    }
    /**
     * This does the same pinning as the map variant but reads the row's columns and replaces
     * selectedValues.
     */
    private void updateDimFilterFromRow(IndexTreeDimFilter indexTreeDimFilter, Row row) {
        List<QueryDimensionFilter> filters = indexTreeDimFilter.getFilters();
        Map<Long, Object[]> dimFilter = indexTreeDimFilter.getDimFilter();
        for (QueryDimensionFilter filter : filters) {
            List<ValueNameDTO> selected = filter.getSelectedValues();
            if (CollectionUtils.isEmpty(selected) || selected.size() != 1) {
                String val = row.getString(filter.getDimension().getNumber());
                selected = Collections.singletonList(new ValueNameDTO(val, filter.getValueNameMap().get(val)));
                filter.setSelectedValues(selected);
                dimFilter.put(filter.getDimension().getId(), new String[]{val});
            }
        }
        // The use key is recomputed from the pinned filters, so a non-target index can select the
        // matching combination from the model data.
        indexTreeDimFilter.setUseDimFilterKey(indexTreeDimFilter.getSelectedFields(), filters);
    }

    /**
     * 组装指标值结构
     * @param index 指标
     * @param indexValue 原值
     * @param yoy 同比
     * @param qoq 环比
     * @param precision 精度
     * @return 指标值结构
     */
    private IndexTreeResultNode buildIndexTreeValue(DynamicObject index, String indexValue, String yoy, String qoq, int precision) {
        Long fasIndexId = index.getLong("id");
        // The display unit and evaluation type come from the agent index bound to this index.
        // Without one, the unit stays NOTHING and no colour is applied.
        AgentIndex agentIndex = AgentIndex.findByFasIndexId(fasIndexId);
        String name = index.getString("name");
        // Category "0" marks a base index.
        boolean isBase = "0".equals(index.getString("category"));
        String commentType = "";
        ChartUnitEnum unit = ChartUnitEnum.NOTHING;
        if(agentIndex != null){
            unit = agentIndex.getChartUnit(fasIndexId);
            commentType = agentIndex.getAgentIndexDy().getString("commenttype");
        }else {
            log.error("macc-iba，指标血缘，指标清单中没有指标管理【{}】", name);
        }
        // Only when all three values are invalid is a node returned with labelled but empty value
        // items. A single valid value is enough to take the formatted path.
        if (isInvalidNumber(indexValue) && isInvalidNumber(yoy) && isInvalidNumber(qoq)) {
            return new IndexTreeResultNode(
                    String.valueOf(fasIndexId),
                    name,
                    isBase,
                    commentType,
                    new IndexTreeResultNode.ValueItem(ResManager.loadKDString("原值", "ComposeIndexTreeDataService_7", "macc-iba-business", new Object[0])),
                    Arrays.asList(new IndexTreeResultNode.ValueItem(ResManager.loadKDString("同比", "ComposeIndexTreeDataService_8", "macc-iba-business", new Object[0])),
                            new IndexTreeResultNode.ValueItem(ResManager.loadKDString("环比", "ComposeIndexTreeDataService_9", "macc-iba-business", new Object[0])))
            );
        }
        // Both comparisons are scaled to percent with a sign. An invalid input becomes "".
        yoy = formatValueWithSign(yoy, precision, name);
        qoq = formatValueWithSign(qoq, precision, name);

        String yoyColor = "";
        String qoqColor = "";
        // Colour depends on the evaluation type, and XOR flips the rule for lower-better. With
        // higher-better, "-3.10" starts with "-" (true XOR false), so it is a warning. With
        // lower-better, "+2.00" gives false XOR true, also a warning. "" and "0.00" are safe under
        // higher-better and a warning under lower-better.
        if (EvaluationTypeEnum.HIGHERBETTER.getCode().equals(commentType) || EvaluationTypeEnum.LOWERBETTER.getCode().equals(commentType)) {
            boolean reversed = EvaluationTypeEnum.LOWERBETTER.getCode().equals(commentType);
            yoyColor = yoy.startsWith("-") ^ reversed ? "warning" : "safe";
            qoqColor = qoq.startsWith("-") ^ reversed ? "warning" : "safe";
        }

        // Percent units show only the unit name. Other units append the index's display unit name
        // from FasIndex.
        return new IndexTreeResultNode(
                String.valueOf(fasIndexId),
                name,
                isBase,
                commentType,
                new IndexTreeResultNode.ValueItem(ResManager.loadKDString("原值", "ComposeIndexTreeDataService_7", "macc-iba-business", new Object[0]), formatValueWithThousands(indexValue, precision, unit, name), ChartUnitEnum.PERCENT == unit ? unit.getName() : (unit.getName() + FasIndex.getDisplayUnitName(index))),
                Arrays.asList(new IndexTreeResultNode.ValueItem(ResManager.loadKDString("同比", "ComposeIndexTreeDataService_8", "macc-iba-business", new Object[0]), yoy, "%", yoyColor),
                        new IndexTreeResultNode.ValueItem(ResManager.loadKDString("环比", "ComposeIndexTreeDataService_9", "macc-iba-business", new Object[0]), qoq, "%", qoqColor))
        );
    }
    /**
     * 判断指标值是否有效，是否为空或非数字
     */
    private boolean isInvalidNumber(String value) {
        // Empty text and anything BigDecimal cannot parse count as invalid. This includes the text
        // "null" produced by String.valueOf on a missing entry.
        if (StringUtils.isEmpty(value)) {
            return true;
        }
        try {
            new BigDecimal(value);
        } catch (NumberFormatException e) {
            return true;
        }
        return false;
    }
    /**
     * 按单位和精度格式化原值
     * @param valueStr 原始值字符串
     * @param precision 保留的精度
     * @param unit 格式化单位
     * @param name 指标名称
     * @return 格式化后的字符串；无效输入返回""
     */
    private String formatValueWithThousands(String valueStr, int precision, ChartUnitEnum unit, String name){
        // Empty input returns "" without logging. Unparsable input is logged and also returns "".
        if(StringUtils.isEmpty(valueStr)){
            return "";
        }
        try {
            BigDecimal value = new BigDecimal(valueStr);
            // Scaling, separators and precision are left to the unit's convertFormat.
            return unit.convertFormat(value, precision);
        }catch (NumberFormatException e){
            log.error("macc-iba-business，指标【{}】原值格式化失败，valueStr：{}，error：{}", name, valueStr, e);
            return "";
        }
    }
    /**
     * 格式化同环比数值，乘以100后按精度四舍五入，正数前加"+"
     * @param valueStr 原始值字符串
     * @param precision 保留的精度
     * @param name 指标名称
     * @return 格式化后的字符串，例如原始值0.114在精度2位时为+11.40；无效输入返回""
     */
    private String formatValueWithSign(String valueStr, int precision, String name){
        // Empty input returns "" without logging. Parse failures are logged and return "".
        if(StringUtils.isEmpty(valueStr)){
            return "";
        }
        try {
            // The value is multiplied by 100 and rounded HALF_UP to the display precision.
            // Examples: 0.114 at precision 2 gives 11.40; -0.05 gives -5.00.
            BigDecimal value = new BigDecimal(valueStr)
                    .multiply(BigDecimal.valueOf(100))
                    .setScale(precision, RoundingMode.HALF_UP);
            String plain = value.toPlainString();
            // Only strictly positive results get "+". Zero, including values that round to zero
            // such as 0.00001 becoming "0.00", is shown without a sign.
            return value.signum() > 0 ? "+" + plain : plain;
        }catch (NumberFormatException e){
            log.error("macc-iba-business，指标【{}】同环比格式化失败，valueStr：{}，error：{}", name, valueStr, e);
            return "";
        }
    }

    /**
     * 组装前端指标树结构
     * @param param 前端入参
     * @param schemes 价值树方案信息集合
     * @param dimFilter 维度过滤器
     * @param indexes 指标血缘结果结构
     * @param indexTree 价值树方案
     * @return 返回前端结构
     */
    private JSONObject assembleIndexTreeResponse(QueryIndexTreeParam param, List<ValueNameDTO> schemes, IndexTreeDimFilter dimFilter, List<IndexTreeResultNode> indexes, DynamicObject indexTree){
        // The ids are converted with String.valueOf, so a null id becomes the text "null" in the
        // echoed params.
        IndexTreeFrontParam frontParam = new IndexTreeFrontParam(String.valueOf(param.getAgentIndexId()),
                String.valueOf(param.getFasIndexId()), param.getOrgNumber(), param.getPeriodNumber());
        return assembleIndexTreeResponse(frontParam, schemes, dimFilter, indexes, indexTree);
    }
    /**
     * 组装前端指标树结构
     * @param param 前端入参
     * @param schemes 价值树方案信息集合
     * @param dimFilter 维度过滤器
     * @param indexes 指标血缘结果结构
     * @param indexTree 价值树方案
     * @return 返回前端结构
     */
    private JSONObject assembleIndexTreeResponse(IndexTreeFrontParam param, List<ValueNameDTO> schemes, IndexTreeDimFilter dimFilter, List<IndexTreeResultNode> indexes, DynamicObject indexTree){
        // params入参通用
        JSONObject response = new JSONObject();
        // A fresh random id is generated for every response, so two calls never return the same
        // id.
        response.put("id", UUID.randomUUID().toString());
        response.put("types", Arrays.asList("IndexListTree", "IndexStructTree"));
        response.put("type", "IndexRelationshipChart");

        // filters 前端展示过滤器
        JSONArray filters = new JSONArray();
        String treeId = indexTree.getString("id");
        String treeName = indexTree.getString("name");
        List<ValueNameDTO> selectedTree = Collections.singletonList(new ValueNameDTO(treeId, treeName));
        Map<String, String> indexTreeParam = Collections.singletonMap("dimNumber", INDEX_TREE_NUMBER);
        // The scheme filter always comes first. It shows the chosen scheme as selected, offers all
        // schemes as options, and is tagged with dimNumber INDEX_TREE_NUMBER.
        filters.add(buildFrontFilter(ResManager.loadKDString("血缘方案", "ComposeIndexTreeDataService_6", "macc-iba-business", new Object[0]),
                selectedTree, schemes, false, indexTreeParam));

        // This list is later given the scheme filter and returned as params.filters. The appended
        // entry goes into the list returned by getFilters.
        List<QueryDimensionFilter> dimFilters = dimFilter.getFilters();
        List<ValueNameDTO> allSelectedValues = new ArrayList<>(dimFilters.size());
        String orgNumber = param.getOrgNumber();
        String periodNumber = param.getPeriodNumber();
        for (QueryDimensionFilter filter : dimFilters) {
            List<ValueNameDTO> selected = filter.getSelectedValues();
            // Selected values are collected before the org/period skip, so chart.dimensionFilter
            // still includes them even though those filters are not shown.
            if (selected != null && !selected.isEmpty()) {
                allSelectedValues.addAll(selected);
            }
            String dimNumber = filter.getDimension().getNumber();
            // A filter whose dimension number equals the param's org or period number gets no
            // front-end filter entry.
            if (dimNumber.equals(orgNumber) || dimNumber.equals(periodNumber)) {
                continue;
            }
            filters.add(buildFrontFilter(filter.getDimension().getName(), selected, filter.getFilterValues(),
                    filter.isNotSupportFilter(), filter.getParam()));
        }
        // chart 血缘节点展示信息
        JSONObject chart = new JSONObject();
        chart.put("type", "IndexStructTree");
        chart.put("indexes", indexes);
        chart.put("index", String.valueOf(param.getFasIndexId()));
        // The tree structure is passed as the raw indexdatainfo_tag JSON string. Node values are
        // matched to it through the ids in indexes.
        chart.put("tree", indexTree.getString("indexdatainfo_tag"));
        chart.put("schemeId", treeId);
        chart.put("schemeName", treeName);
        chart.put("dimensionFilter", allSelectedValues);
        response.put("chart", chart);
        // params 实际查询参数
        QueryDimensionFilter indexTreeFilter = new QueryDimensionFilter();
        indexTreeFilter.setSelectedValues(selectedTree);
        indexTreeFilter.setFilterValues(schemes);
        indexTreeFilter.setParam(indexTreeParam);
        // The params echo the query inputs with the scheme selection appended as an extra filter
        // carrying the same INDEX_TREE_NUMBER param.
        dimFilters.add(indexTreeFilter);
        param.setFilters(dimFilters);
        response.put("params", param);
        // 返回前端结构
        response.put("filters", filters);
        return response;
    }

    /**
     * Every front-end filter is single-select. notSupportFilter and param are passed through
     * unchanged.
     */
    private JSONObject buildFrontFilter(String name, List<ValueNameDTO> selectedValue, List<ValueNameDTO> filterValues, boolean notSupportFilter, Map<String,String> param){
        JSONObject filter = new JSONObject();
        filter.put("name", name);
        filter.put("selectedValues", selectedValue);
        filter.put("filterValues", filterValues);
        filter.put("notSupportFilter", notSupportFilter);
        filter.put("multiSelect", false);
        filter.put("param", param);
        return filter;
    }
}
