/*
 * Evaluates risk items against expense-index data and turns rows whose values fall in a trigger
 * range into risk events, as a Runnable bound to a task key. The constructor preloads level names,
 * referenced risks and index precision. run() then queries a cached dataset per item, pages
 * through it, groups rows by organization and period, and builds RiskEventModel objects for
 * matches. Normally each group is saved through RiskLogHelper when it closes. In risk-check mode
 * riskCheck merges matches into one event per risk, and these are saved together at the end.
 * Progress, failures, statistics and errors go to the IBA app cache.
 */
package kd.macc.iba.rsa.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.macc.iba.entity.DimensionValue;
import kd.macc.iba.fasindex.QueryFasIndexParam;
import kd.macc.iba.rsa.enums.AgentRiskNumericalUnitEnum;
import kd.macc.iba.rsa.enums.RiskNumericalUnitEnum;
import kd.macc.iba.rsa.enums.TimeTypeEnum;
import kd.macc.iba.rsa.external.FasindexHelper;
import kd.macc.iba.rsa.helper.CodeRuleHelper;
import kd.macc.iba.rsa.helper.RiskEventHelper;
import kd.macc.iba.rsa.helper.RiskLogHelper;
import kd.macc.iba.rsa.model.RiskCalculateDTO;
import kd.macc.iba.rsa.model.RiskCheckStatisticsDTO;
import kd.macc.iba.rsa.model.RiskEventModel;
import kd.macc.iba.rsa.model.RiskTriggerCondition;
import kd.macc.iba.rsa.utils.IntervalUtil;
import kd.macc.iba.rsa.utils.UnitConversionUtil;

/**
 * @description: 预警计算任务
 */
public class RSALazyCalculateTask implements Runnable {

    private static final Log logger = LogFactory.getLog(RSALazyCalculateTask.class);
    /**
     * 缓存
     */
    private final IAppCache cache = AppCache.get("IBA");

    /**
     * 费用指标前缀
     */
    private final String prefix_fas = "_index_";

    /**
     * 数据流每次增加的数量
     */
    private final int stepCount = 1000;

    /**
     * 等级MAP：id-name
     */
    private Map<Long, String> risklevelMap;
    /**
     * 任务标识，关联缓存
     */
    private String taskKey;

    /**
     * 计算的数据
     */
    private List<RiskCalculateDTO> riskCalculateDTOS;

    /**
     * 是否为预警值事件检查
     */
    private boolean isRiskCheck;

    /**
     * 预警值
     */
    private Map<Object, DynamicObject> riskMap;

    /**
     * 费用指标小数点位数
     */
    private Map<Long, Integer> fasIndexPrecisionMap;

    /**
     * 任务类型
     */
    private int type;

    /**
     * Loads every cached risk level into risklevelMap before the empty check, so the name map
     * exists even for an empty task. With a null or empty DTO list it returns early, leaving
     * riskMap and fasIndexPrecisionMap null and isRiskCheck false.
     */
    public RSALazyCalculateTask(String taskKey, List<RiskCalculateDTO> riskCalculateDTOS, int type) {
        this.riskCalculateDTOS = riskCalculateDTOS;
        this.type = type;
        Map<Object, DynamicObject> riskLevels = BusinessDataServiceHelper.loadFromCache("iba_risklevel", null);
        this.risklevelMap = new HashMap<>(riskLevels.size());
        // Keys are level ids and values are level names, later used when naming events; the put
        // return value is discarded.
        riskLevels.forEach((k, v) -> {
            String s = this.risklevelMap.put(v.getLong("id"), v.getString("name"));
        });
        this.taskKey = taskKey;
        if (riskCalculateDTOS == null || riskCalculateDTOS.isEmpty()) {
            return;
        }
        // Holds an entry only for indexes whose precision is set, so a missing key means no
        // rounding later.
        fasIndexPrecisionMap = new HashMap<>(riskCalculateDTOS.size());
        Set<Long> riskIds = new HashSet<>(10);
        Set<Long> fasIds = new HashSet<>(10);
        for (RiskCalculateDTO dto : riskCalculateDTOS) {
            // The risk-check flag depends on the first DTO's risk id list. When that list is
            // non-empty, every DTO's risk ids are collected and all DTOs are handled in the same
            // mode.
            if (!riskCalculateDTOS.get(0).getRiskIdList().isEmpty()) {
                this.isRiskCheck = true;
                riskIds.addAll(dto.getRiskIdList());
            }
            fasIds.add(dto.getFasIndexPk());
        }
        if (!riskIds.isEmpty()) {
            // riskMap is keyed by risk id and supplies the notice users and duty user when
            // riskCheck builds an event header; it stays null when no DTO carries risk ids.
            this.riskMap = BusinessDataServiceHelper.loadFromCache(riskIds.toArray(), "iba_risk");
        }
        // Every expense index referenced by the DTOs is loaded once, deduplicated through fasIds.
        Map<Object, DynamicObject> fasMap = BusinessDataServiceHelper.loadFromCache(fasIds.toArray(), "iba_fasindex");
        for (DynamicObject fasIndex : fasMap.values()) {
            Object precision = fasIndex.get("precision");
            int scale = 0;
            if (precision != null) {
                // Precision is parsed from its string form and capped at 10, so a stored 12
                // becomes 10 and a stored 2 stays 2. Indexes with null precision get no entry, and
                // run() leaves their values unrounded.
                scale = Integer.parseInt(String.valueOf(precision));
                scale = Math.min(scale, 10);
                this.fasIndexPrecisionMap.put(fasIndex.getLong("id"), scale);
            }
        }
    }

    /**
     * 风险检查
     *
     * @param riskEventDynList 风险预警事件
     * @param riskDynMap       风险动态实体
     * @param riskCalculateDTO 风险事件DTO
     */
    private void riskCheck(List<RiskEventModel> riskEventDynList, Map<Long, DynamicObject> riskDynMap,
                           RiskCalculateDTO riskCalculateDTO) {
        // For each risk id, merges the event models whose org_id equals that risk's duty
        // organization into a single header event kept in riskDynMap. Because run() reuses the
        // same map across calls, later groups append entries to an event created earlier.
        List<Long> riskIds = riskCalculateDTO.getRiskIdList();
        Map<Long, Long> riskDutyOrgMap = riskCalculateDTO.getRiskDutyOrgMap();
        for (Long riskId : riskIds) {
            // A risk with no duty organization in the map gets null here, so no model matches it
            // and it gains no entries.
            Long dutyOrgId = riskDutyOrgMap.get(riskId);
            DynamicObject riskEvent = riskDynMap.get(riskId);
            DynamicObjectCollection dynamicObjectCollection = null;
            for (RiskEventModel eventModel : riskEventDynList) {
                DynamicObject dynamicObject = eventModel.toDynamicObject();
                Long orgId = dynamicObject.getLong("org_id");
                logger.info("[DATA-RSA] orgId = " + orgId + "dutyOrgId = " + dutyOrgId);
                if (!orgId.equals(dutyOrgId)) {
                    continue;
                }
                // The first matching model becomes the header itself: riskEventSetValue fills
                // header fields from the risk, its entryentity rows are cleared, and it is
                // registered under the risk id so later calls reuse it.
                if (riskEvent == null) {
                    riskEvent = dynamicObject;
                    riskEventSetValue(riskMap.get(riskId), riskEvent, riskCalculateDTO);
                    if (riskEvent.getDynamicObjectCollection("entryentity") != null) {
                        riskEvent.getDynamicObjectCollection("entryentity").clear();
                    }
                    dynamicObjectCollection = riskEvent.getDynamicObjectCollection("entryentity");
                    riskDynMap.put(riskId, riskEvent);
                }
                // Each matching model overwrites the header's period, so the header ends with the
                // last model's period.
                if (TimeTypeEnum.BD_PERIOD.getCode().equals(eventModel.getTimeType())) {
                    riskEvent.set("accountperiod", eventModel.getPeriodId());
                } else if (TimeTypeEnum.PA_ANALYSISPERIOD.getCode().equals(eventModel.getTimeType())) {
                    riskEvent.set("analysisperiod", eventModel.getPeriodId());
                }
                // When the header already existed from a previous call, its entry collection is
                // fetched here instead.
                if (dynamicObjectCollection == null) {
                    dynamicObjectCollection = riskEvent.getDynamicObjectCollection("entryentity");
                }
                // Every matching model, including the one promoted to header, adds one entry row
                // built from its own values.
                DynamicObject entry = new DynamicObject(dynamicObjectCollection.getDynamicObjectType());
                entrySetValue(dynamicObject, entry, riskCalculateDTO);
                dynamicObjectCollection.add(entry);
            }
        }
    }

    /**
     * 根据预警值给风险事件设置值
     *
     * @param risk 预警值
     * @return riskevent
     */
    private DynamicObject riskEventSetValue(DynamicObject risk, DynamicObject riskEvent, RiskCalculateDTO riskCalculateDTO) {
        // Returns null without changes if either object is missing. Otherwise the header's user
        // collection is cleared and rebuilt from the risk's alternoticeuser entries, copying only
        // fbasedataid_id.
        if (riskEvent == null || risk == null) {
            return null;
        } else {
            DynamicObjectCollection userCollections = riskEvent.getDynamicObjectCollection("user");
            MulBasedataDynamicObjectCollection noticeUser = (MulBasedataDynamicObjectCollection) risk.get("alternoticeuser");
            userCollections.clear();
            for (DynamicObject dyn : noticeUser) {
                DynamicObject user = new DynamicObject(userCollections.getDynamicObjectType());
                user.set("fbasedataid_id", dyn.get("fbasedataid_id"));
                userCollections.add(user);
            }
            riskEvent.set("user", userCollections);
            riskEvent.set("risk", risk.get("id"));
            riskEvent.set("upper", '0');
            // The DTO time type picks the field: BD_PERIOD fills accountperiod, and any other type
            // fills analysisperiod, both from period_id.
            if (riskCalculateDTO.getTimeTypeEnum() == TimeTypeEnum.BD_PERIOD) {
                riskEvent.set("accountperiod", riskEvent.get("period_id"));
            } else {
                riskEvent.set("analysisperiod", riskEvent.get("period_id"));
            }
            // The header's riskitem is set to 0, while the risk item id goes onto each entry
            // through riskriskitem.
            riskEvent.set("riskitem", 0);
            riskEvent.set("dutyuser", risk.get("dutyuser"));
            return riskEvent;
        }
    }

    /**
     * 给风险事件的子分录进行赋值
     *
     * @param riskEvent 风险事件
     * @param entry     事件分录
     * @return 风险事件分录
     */
    private DynamicObject entrySetValue(DynamicObject riskEvent, DynamicObject entry, RiskCalculateDTO riskCalculateDTO) {
        // Returns null when either argument is null. Otherwise fills display fields from the event
        // object together with the DTO's risk item, period name and time type code.
        if (riskEvent == null || entry == null) {
            return null;
        } else {
            entry.set("riskriskitem", riskCalculateDTO.getRiskItem().get("id"));
            entry.set("displayfasindex", riskEvent.get("fasindex_id"));
            entry.set("displayperiod", riskCalculateDTO.getPeriodName());
            entry.set("timetypeentry", riskCalculateDTO.getTimeTypeEnum().getCode());
            entry.set("displayvalue", riskEvent.get("value"));
            entry.set("unit", riskEvent.get("numericalunit"));
            entry.set("displayrang", riskEvent.get("rang"));
            entry.set("earlywarnlevel", riskEvent.get("risklevel_id"));
            entry.set("riskinfluence", riskEvent.get("influence"));
            String otherDimensionTag = riskEvent.getString("otherdimensionvalue_tag");
            // Other dimensions are optional; with an empty tag the entry gets no dimension text.
            if (!StringUtils.isEmpty(otherDimensionTag)) {
                StringBuilder otherDimensionSb = new StringBuilder();
                List<Long> dimensionIds = new ArrayList<>(10);
                // The tag is a JSON list of DimensionValue pairs of dimension id and raw value.
                // The ids are gathered so all dimension definitions load in one cache call.
                List<DimensionValue> otherDimensions = JSON.parseObject(otherDimensionTag,
                        new TypeReference<List<DimensionValue>>() {
                        });
                // LinkedHashMap keeps the order in which loaded definitions are visited, which is
                // the loaded map's order and not necessarily the tag's list order.
                Map<String, String> entryOtherDimensionMap = new LinkedHashMap<>(otherDimensions.size());
                for (DimensionValue dimension : otherDimensions) {
                    dimensionIds.add(dimension.getDimensionId());
                }
                Map<Object, DynamicObject> paDimension = BusinessDataServiceHelper.loadFromCache(dimensionIds.toArray(), "iba_dimension");
                for (DynamicObject value : paDimension.values()) {
                    String dimensionType = value.getString("dimensiontype");
                    // indexOf maps a loaded dimension back to its value in the tag. With duplicate
                    // ids the first occurrence is used, and ids that load no definition are
                    // skipped.
                    int index = dimensionIds.indexOf(value.getLong("id"));
                    // Types 1 and 4 with a source entity look up the raw value as an id in that
                    // entity and show its name, or a single space when nothing is found. Type 2
                    // does the same against bos_assistantdata_detail.
                    if (("1".equals(dimensionType) || "4".equals(dimensionType))
                            && StringUtils.isNotEmpty(value.getString("dimensionsource.number"))) {
                        DynamicObject dynObj = BusinessDataServiceHelper.loadSingleFromCache(value.getString("dimensionsource.number"),
                                "name", new QFilter[]{new QFilter("id", "=", otherDimensions.get(index).getValue())});
                        String dynName = dynObj == null ? " " : dynObj.getString("name");
                        otherDimensionSb.append(value.getString("name")).append(":").append(dynName).append("; ");
                        entryOtherDimensionMap.put(value.getString("name"), dynName);
                    } else if ("2".equals(dimensionType)) {
                        DynamicObject dynObj = BusinessDataServiceHelper.loadSingleFromCache("bos_assistantdata_detail", "name", new QFilter[]{new QFilter("id", "=", otherDimensions.get(index).getValue())});
                        String dynName = dynObj == null ? " " : dynObj.getString("name");
                        otherDimensionSb.append(value.getString("name")).append(":").append(dynName).append("; ");
                        entryOtherDimensionMap.put(value.getString("name"), dynName);
                    } else if ("6".equals(dimensionType)) {
                        // Type 6 compares the value's string form with each enum entry's value and
                        // shows the matching title. A null or unmatched value adds nothing for
                        // that dimension.
                        DynamicObjectCollection enums = value.getDynamicObjectCollection("entryentityenums");
                        for (DynamicObject anEnum : enums) {
                            if (otherDimensions.get(index).getValue() != null) {
                                if (otherDimensions.get(index).getValue().toString().equals(anEnum.get("value"))) {
                                    otherDimensionSb.append(value.getString("name")).append(":").append(anEnum.getString("title")).append("; ");
                                    entryOtherDimensionMap.put(value.getString("name"), anEnum.getString("title"));
                                }
                            }
                        }
                    } else {
                        // Any other type shows the raw value. In the map a null becomes a single
                        // space, while the text shows null.
                        otherDimensionSb.append(value.getString("name")).append(":").append(otherDimensions.get(index).getValue()).append("; ");
                        entryOtherDimensionMap.put(value.getString("name"), otherDimensions.get(index).getValue() == null ? " " : otherDimensions.get(index).getValue().toString());
                    }
                }
                // The full name-to-value map is stored as JSON. The readable text is cut to its
                // first 50 characters, so a 64-character list keeps only 50.
                entry.set("otherdimension_tag", SerializationUtils.toJsonString(entryOtherDimensionMap));
                entry.set("otherdimension", otherDimensionSb.substring(0, Math.min(otherDimensionSb.length(), 50)));
            }
            return entry;
        }
    }


    /**
     * Items are processed in order, and a progress count is published after each successful one so
     * a poller can compare it with prefix_iba_riskitem_count. An exception escaping the per-item
     * query handling stops the remaining items.
     */
    @Override
    public void run() {
        try {
            // The yyyyMMdd date is computed once and used in every event name of this run.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String formattedDate = sdf.format(new Date());
            boolean noCodeRule = false;
            // 编码规则
            List<CodeRuleInfo> codeRuleInfoList = CodeRuleHelper.getAllCodeRuleByEntity("iba_riskevent");
            // When iba_riskevent has no code rule, noCodeRule is set and passed to every save
            // call.
            if (codeRuleInfoList.isEmpty()) {
                noCodeRule = true;
            }
            //获取当前月数
            AppCache.get("IBA").remove("iba_riskStatisticsDto_" + Calendar.getInstance().get(Calendar.MONTH));
            int countRisk = 0;
            int failCountRisk = 0;
            Set<Long> errorRiskId = new HashSet<>(10);
            Set<Long> riskIdSet = new HashSet<>(10);
            // 预警检查保存的事件
            Map<Long, DynamicObject> riskDynMap = new HashMap<>(64);
            // 预警检查扫描的事件数量
            Map<Long, Integer> riskScanCountMap = new HashMap<>(riskMap != null ? riskMap.size() : 10);
            logger.info("[DATA-RSA] RiskCaculateDTOs count：" + riskCalculateDTOS.size());
            // statisticsDTO collects per-organization results across all items; riskDynMap holds
            // one merged event per risk in risk-check mode, and riskScanCountMap holds rows
            // scanned per risk.
            RiskCheckStatisticsDTO statisticsDTO = new RiskCheckStatisticsDTO(riskCalculateDTOS.size());
            cache.put("prefix_iba_riskitem_count" + taskKey, riskCalculateDTOS.size());
            for (RiskCalculateDTO risk : riskCalculateDTOS) {
                // A non-zero agent index id marks an agent check, which selects both the dataset
                // query and the unit enum used later.
                boolean isAgentCheck = risk.getAgentIndexId() != null && risk.getAgentIndexId() != 0;
                Map<Long, Long> riskDutyOrgMap = risk.getRiskDutyOrgMap();
                riskIdSet.addAll(risk.getRiskIdList());
                // 未触发预警的组织Id
                List<Object> exeCuteOrgIds = new ArrayList<>(Arrays.asList(risk.getOrgIds()));
                // i is the row offset of the next page requested from the dataset.
                int i = 0;
                DynamicObject riskItem = risk.getRiskItem();
                String timeType = risk.getTimeTypeEnum().getCode();
                long riskItemId = riskItem.getLong("id");
                CachedDataSet fasIndexDataSet = null;
                String valuetype = riskItem.getString("valuetype");
                // Any value type other than 00 to 04 is treated as 00, which reads the index's own
                // column.
                valuetype = !"00".equals(valuetype) && !"01".equals(valuetype) && !"02".equals(valuetype) && !"03".equals(valuetype) && !"04".equals(valuetype) ? "00" : valuetype;
                //根据费用指标PK查询费用指标数据集
                try {
                    QueryFasIndexParam queryFasIndexParam = new QueryFasIndexParam(risk.getFasIndexPk(), valuetype, risk.getParams(), risk.getNotInParams());
                    if (risk.getAgentIndexId() != null && risk.getAgentIndexId() != 0) {
                        fasIndexDataSet = FasindexHelper.queryFasIndexCachedDataSet(risk.getAgentIndexId(), queryFasIndexParam);
                    } else {
                        fasIndexDataSet = FasindexHelper.queryFasIndexCachedDataSet(queryFasIndexParam);

                    }
                } catch (Exception e) {
                    // A failed query marks the item and its risks as failed for all its
                    // organizations. It then writes one error log per risk id in risk-check mode,
                    // or one with risk id 0 otherwise, bumps the failure counter in the cache, and
                    // records the risk ids so their merged events are dropped before the final
                    // save.
                    statisticsDTO.addRiskItemId(risk.getOrgIds(), timeType, riskItem.getLong("id"), false);
                    statisticsDTO.addRiskId(risk.getOrgIds(), timeType, risk.getRiskIdList(), false, riskDutyOrgMap);
                    logger.error("[DATA-RSA] Execute RSALazyCalculateTask fasIndexService fail:" + ExceptionUtils.getExceptionStackTraceMessage(e));
                    statisticsDTO.addFailRiskItem();
                    if (isRiskCheck) {
                        for (Long riskId : risk.getRiskIdList()) {
                            RiskLogHelper.saveRiskExeLog(this.taskKey, timeType, Arrays.asList(risk.getOrgIds()), risk.getPeriodId(), riskItemId,
                                    e.getMessage() == null ? "fasIndexService Error!" : "fasIndexService Error:" + e.getMessage(), true, statisticsDTO, this.type, riskId, risk);
                        }
                    } else {
                        RiskLogHelper.saveRiskExeLog(this.taskKey, timeType, Arrays.asList(risk.getOrgIds()), risk.getPeriodId(), riskItemId,
                                e.getMessage() == null ? "fasIndexService Error!" : "fasIndexService Error:" + e.getMessage(), true, statisticsDTO, this.type, 0L, risk);
                    }
                    this.cache.put("prefix_iba_cache_fail" + this.taskKey, (Object) (++failCountRisk));
                    errorRiskId.addAll(risk.getRiskIdList());
                    continue;
                }
                // These hold the organization and period of the group being collected. They stay
                // null when the dataset returns no rows, which skips the final flush.
                Long orgIdCache = null;
                Long periodIdCache = null;

                List<RiskEventModel> riskEventDynList = new ArrayList<>(10);
                statisticsDTO.addRiskItemId(risk.getOrgIds(), timeType, riskItem.getLong("id"), true);
                statisticsDTO.addRiskId(risk.getOrgIds(), timeType, risk.getRiskIdList(), true, riskDutyOrgMap);
                //校验时间
                Date checkDate = new Date();
                // j counts all rows read for the item across pages; scanCount counts rows in the
                // current organization-period group.
                int j = 0;
                int scanCount = 0;
                do {
                    // Pages of 1000 rows are read at offset i. The loop repeats while the row
                    // count so far is a non-zero multiple of 1000 that equals the next offset, so
                    // every page was full: with 2500 rows the counts after each page are 1000, 2000
                    // and 2500, and the third page ends it; with 2000 rows the empty third page
                    // ends it. With no rows, j stays 0 and it runs once.
                    Iterator<Row> iterator = fasIndexDataSet.iterator(i, stepCount);
                    i += stepCount;
                    while (iterator.hasNext()) {
                        j++;
                        Row next = iterator.next();

                        Long orgId;
                        Long periodId;

                        // 组织和期间
                        orgId = next.getLong(risk.getOrgNumber());
                        periodId = next.getLong(risk.getPeriodNumber());
                        Object value;
                        // With type 00 the value column is _index_ followed by the index number.
                        // Other types read a column named _c<type>_, so type 02 reads _c02_.
                        if (StringUtils.isEmpty(valuetype) || "00".equals(valuetype)) {
                            value = next.get(prefix_fas + risk.getFasNumber());
                        } else {
                            value = next.get("_c" + valuetype + "_");
                        }
                        // Every field of the row goes to the info log, with null shown as text.
                        // The cast expects cached-dataset rows to be PersistedArrayRow.
                        StringBuilder resultSb = new StringBuilder("[DATA-RSA] CalculateTaskResult: ");
                        Field[] fields = ((PersistedArrayRow) next).getRowMeta().getFields();
                        for (Field field : fields) {
                            if (next.get(field.toString()) == null) {
                                resultSb.append(field).append(": ").append("null").append("; ");
                            } else {
                                resultSb.append(field).append(": ").append(next.get(field.toString())).append("; ");
                            }
                        }
                        logger.info(resultSb.toString());
                        // The first row seeds the group keys.
                        if (j == 1) {
                            orgIdCache = orgId;
                            periodIdCache = periodId;
                        }
                        //组织或期间变化
                        if ((orgIdCache != null && !orgIdCache.equals(orgId) || (periodIdCache != null && !periodIdCache.equals(periodId)))) {
                            if (isRiskCheck) {
                                riskCheck(riskEventDynList, riskDynMap, risk);
                                riskEventDynList.clear();
                            } else {
                                RiskLogHelper.saveRiskExeLogAndEvent(this.taskKey, timeType, orgIdCache, periodIdCache, risk,
                                        statisticsDTO, riskEventDynList, scanCount, this.type, noCodeRule);
                                orgIdCache = orgId;
                                periodIdCache = periodId;
                            }
                            // The counter restarts before the current row is counted toward the
                            // new group.
                            scanCount = 0;
                        }
                        scanCount++;
                        // Rows with a null value still count as scanned but cannot trigger.
                        if (value == null) {
                            continue;
                        }
                        BigDecimal riskEventValue;
                        if (value instanceof BigDecimal) {
                            riskEventValue = (BigDecimal) value;
                        } else {
                            // Other value types are parsed from their string form; non-numeric
                            // text throws and ends the run through the outer catch.
                            riskEventValue = new BigDecimal(value.toString());
                        }
                        BigDecimal compareDecimal = riskEventValue;
                        List<RiskTriggerCondition> riskTriggerConditions = risk.getRiskTriggerConditions();
                        // Each condition is tested separately, so a value inside several ranges
                        // yields one event per matching condition. The value is compared as a
                        // plain string, so 1E+3 is tested as 1000.
                        for (RiskTriggerCondition riskTriggerCondition : riskTriggerConditions) {
                            if (IntervalUtil.isInTheInterval(compareDecimal.toPlainString(), riskTriggerCondition.getConversionRange())) {
                                exeCuteOrgIds.remove(orgId);
                                // Dimension values are read from the row columns named by the map
                                // keys and paired with the mapped dimension ids.
                                Map<String, Long> otherDimensionMap = risk.getOtherDimensionMap();
                                List<DimensionValue> otherDimension = new ArrayList<>(otherDimensionMap.size());
                                for (Map.Entry<String, Long> dim : otherDimensionMap.entrySet()) {
                                    otherDimension.add(new DimensionValue(dim.getValue(), next.get(dim.getKey())));
                                }
                                String riskEventName = "";
                                // Names are built only in normal mode; in risk-check mode the
                                // final save receives the level map and date instead.
                                if (!isRiskCheck) {
                                    riskEventName = RiskEventHelper.genRiskEventName(riskItem.getString("name"),
                                            risklevelMap.get(riskTriggerCondition.getRiskId()), formattedDate);
                                }
                                // Rounding uses the index precision with HALF_UP, so 12.345 at
                                // scale 2 becomes 12.35. Without a stored precision the value
                                // keeps its scale.
                                Integer scale = fasIndexPrecisionMap.get(risk.getFasIndexPk());
                                if (fasIndexPrecisionMap != null && scale != null) {
                                    riskEventValue = riskEventValue.setScale(scale, RoundingMode.HALF_UP);
                                }
                                String numericalUnit = risk.getNumericalUnit();
                                // 根据风险计算设置的单位进行转换
                                if (StringUtils.isNotEmpty(numericalUnit) && !"0".equals(numericalUnit)) {
                                    if (isAgentCheck) {
                                        riskEventValue = UnitConversionUtil.conversion(riskEventValue,
                                                scale == null ? 0 : scale, AgentRiskNumericalUnitEnum.getEnum(numericalUnit));
                                    } else {
                                        riskEventValue = UnitConversionUtil.conversion(riskEventValue,
                                                scale == null ? 0 : scale, RiskNumericalUnitEnum.getEnum(numericalUnit));

                                    }
                                }
                                // The range check used the unconverted value, but the event stores
                                // the rounded and converted value together with the condition's
                                // getOriginalRange text.
                                RiskEventModel riskEvent = new RiskEventModel(null, riskEventName, orgId,
                                        periodId, checkDate, riskItemId, riskTriggerCondition.getRiskId(), riskTriggerCondition.getInfluence(),
                                        risk.getFasIndexPk(), riskEventValue, riskTriggerCondition.getOriginalRange(), otherDimension, timeType, numericalUnit, 0L, risk.getPeriodName());
                                riskEvent.setRiskItem(risk.getRiskItem());
                                riskEvent.setCondition(riskTriggerCondition);
                                riskEventDynList.add(riskEvent);
                            }
                        }
                    }
                } while (j != 0 && j % stepCount == 0 && j == i);

                // After the last page the open group is flushed the same way, unless no row was
                // read. In risk-check mode the item's total row count is added to the scan count
                // of its first risk id, summing across items that share it.
                if (orgIdCache != null && periodIdCache != null) {
                    if (isRiskCheck) {
                        Long riskId = risk.getRiskIdList().get(0);
                        if (riskScanCountMap.get(riskId) == null) {
                            riskScanCountMap.put(riskId, j);
                        } else {
                            riskScanCountMap.put(riskId, riskScanCountMap.get(riskId) + j);
                        }
                        riskCheck(riskEventDynList, riskDynMap, risk);
                        riskEventDynList.clear();
                    } else {
                        RiskLogHelper.saveRiskExeLogAndEvent(this.taskKey, timeType, orgIdCache, periodIdCache, risk, statisticsDTO, riskEventDynList, scanCount, this.type, noCodeRule);
                    }
                }
                logger.info("[DATA-RSA] RiskItemReturn count:" + j);
                // 保存执行日志，事件检查时按预警值逐个保存
                if (isRiskCheck) {
                    for (Long riskId : risk.getRiskIdList()) {
                        RiskLogHelper.saveRiskExeLog(this.taskKey, timeType, exeCuteOrgIds, risk.getPeriodId(), riskItemId, " ",
                                false, statisticsDTO, this.type, riskId, risk);
                    }
                } else {
                    RiskLogHelper.saveRiskExeLog(this.taskKey, timeType, exeCuteOrgIds, risk.getPeriodId(), riskItemId, " ",
                            false, statisticsDTO, this.type, 0L, risk);
                }
                // Only items whose query succeeded reach this counter; failed items are counted
                // under prefix_iba_cache_fail.
                this.cache.put("prefix_iba_cache" + this.taskKey, (Object) (++countRisk));
            }
            // Merged events of any risk whose query failed for some item are discarded, so a risk
            // is saved only when all its items were queried.
            for (Long errRiskId : errorRiskId) {
                riskDynMap.remove(errRiskId);
            }
            logger.info("[DATA-RSA] riskDynMap count:" + riskDynMap.size());
            // All merged risk-check events are saved in one call together with scan counts, risks,
            // level names and the date.
            if (!riskDynMap.isEmpty()) {
                RiskLogHelper.saveRiskExeLogAndEvent(this.taskKey, riskDynMap, statisticsDTO, riskScanCountMap, this.type, noCodeRule, riskMap, risklevelMap, formattedDate);
            }
            // Statistics record the failed and distinct risk counts and drop the failed risks,
            // then are stored as JSON under the statistics key.
            statisticsDTO.setErrorRiskCount(errorRiskId.size());
            statisticsDTO.setRiskCount(riskIdSet.size());
            statisticsDTO.removeErrorRisk(errorRiskId);
            this.cache.put("prefix_iba_statistics_cache" + this.taskKey, JSONUtils.toString(statisticsDTO));
        } catch (Exception e) {
            // The exception message, or a fixed text when it is null, is published under the error
            // key so the caller can detect the failed run.
            logger.error("[DATA-RSA] Execute RSALazyCalculateTask fail:" + ExceptionUtils.getExceptionStackTraceMessage(e));
            cache.put("prefix_iba_cache_error" + this.taskKey, e.getMessage() == null ? "CalculateTask Error!" : e.getMessage());
        }
    }
}
