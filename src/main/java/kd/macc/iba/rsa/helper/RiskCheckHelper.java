/*
 * Filters risk items and audited risks down to those the scanned organizations may use, and
 * prepares them for an automatic risk scan. checkPeriodMatch checks that each item's default
 * dimensions include a time dimension of the requested kind. checkOrgFasPermission checks that
 * item and financial-index usage organizations overlap. buildCalculateDTOs then turns each item
 * and index pair into calculation DTOs that carry parameter maps and interval strings.
 * getRiskItemFasOrgMap is the shared step: the permission check only tests its result for
 * emptiness, while the DTO builder walks its per-index organization lists. All data comes through
 * the platform's cache-backed loaders, and no state is kept between calls except the logger.
 */
package kd.macc.iba.rsa.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.iba.rsa.enums.AgentRiskNumericalUnitEnum;
import kd.macc.iba.rsa.enums.IndexSourceEnum;
import kd.macc.iba.rsa.enums.RiskNumericalUnitEnum;
import kd.macc.iba.rsa.enums.TimeTypeEnum;
import kd.macc.iba.rsa.model.RiskCalculateDTO;
import kd.macc.iba.rsa.model.RiskScanDTO;
import kd.macc.iba.rsa.model.RiskTriggerCondition;
import kd.macc.iba.rsa.utils.UnitConversionUtil;

public class RiskCheckHelper {
    private static final Log logger = LogFactory.getLog(RiskCheckHelper.class);

    /**
     * Returns the ids of enabled iba_riskitem base data that any organization in orgSet may use;
     * the org list and the true flag are passed to getBaseDataFilter to build the
     * usage-organization filter. An empty set comes back when nothing qualifies.
     */
    public static Set<Object> checkAvailableRiskItem(Set<Long> orgSet){
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("iba_riskitem", new ArrayList<>(orgSet), true);
        baseDataFilter.and(new QFilter("enable","=", '1'));
        //已启用且在使用组织内
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("iba_riskitem",baseDataFilter.toArray());
        if(dynamicObjectMap==null || dynamicObjectMap.isEmpty()){//无可用风险项
            logger.info("[DATA-RSA] AutoScan checkAvailable is empty");
            return Collections.emptySet();
        }
        return dynamicObjectMap.keySet();
    }

    /**
     * Returns the primary keys of iba_risk bills with status C whose duty organization is in
     * orgSet. An empty result is only logged and still returned as an empty list.
     */
    public static List<Object> checkAvailableRisk(Set<Long> orgSet) {
        //查询可用风险
        QFilter qFilter = new QFilter("billstatus","=", 'C');
        qFilter.and("dutyorg", "in",orgSet);
        //已审核且在责任组织范围内
        List<Object> riskIdRetainList = QueryServiceHelper.queryPrimaryKeys("iba_risk",
                new QFilter[]{qFilter}, null, -1);
        if(riskIdRetainList.isEmpty()){
            logger.info("[DATA-RSA] AutoScan checkAvailableRisk is empty");
        }
        return riskIdRetainList;
    }

    /**
    * @Description 校验风险项时间策略与风险项参数设置
    * @Param [scanObject, timeTypeMul, riskItemIds, riskIdSet]
    **/
    public static boolean checkPeriodMatch(String scanObject,String timeTypeMul, Set<Long> riskItemIds,Set<Long> riskIdSet) {//校验风险项时间策略与风险项参数设置
        // timeTypeMul is expected as a bracketed comma list; the first and last characters are
        // stripped before splitting, so "[1,2]" gives {"1","2"} and "[1]" gives {"1"}. A null or
        // shorter-than-two-character value throws here.
        String[] tag1 = timeTypeMul.substring(1, timeTypeMul.length() - 1).split(",");
        // With two time strategies requested, any item passes, so no data is loaded at all.
        if (tag1.length == 2) {//传入的风险项含2种时间策略
            return true;
        }
        // Only the first strategy is used from here on; "1" selects the analysis-period dimension
        // source and any other value selects bd_period (see the ternary below).
        String timeType = tag1[0];
        Map<Long,List<Long>> riskItemMap = null;
        //riskItemMap[riskitemId1,[dimensionId1,dimensionId2]],[riskitemId2,[dimensionId1,dimensionId2]]
        if("2".equals(scanObject)){//扫描来源:风险项
            Map<Object, DynamicObject> riskItemDynMap = BusinessDataServiceHelper.loadFromCache("iba_riskitem",
                    new QFilter[]{new QFilter("id", "in", riskItemIds).and("enable", "=", "1")});
            if(riskItemDynMap.isEmpty()){
                return false;
            }
            riskItemMap = riskItemDynMap.values().stream().collect(Collectors.toMap(
                    x -> x.getLong("id"),
                    x -> x.get("defaultdimension") == null ? null :((MulBasedataDynamicObjectCollection) x.get("defaultdimension")).stream()
                            .map(y -> y.getLong("fbasedataid_id"))
                            .collect(Collectors.toList())
            ));
        }else if ("1".equals(scanObject)){//扫描来源:风险
            // Scan source "1" has no items of its own, so without risk ids there is nothing to
            // check and the result is false.
            if(riskIdSet == null || riskIdSet.isEmpty()){
                return false;
            }
            //批量从缓存加载风险单选中的风险项
            //riskDynMap DynamicObject[iba_risk_riskitem]
            Map<Object, DynamicObject> riskDynMap = BusinessDataServiceHelper.loadFromCache("iba_risk", "riskitem"
                    ,new QFilter[]{new QFilter("id", "in", riskIdSet)});
            // Flattens the risk-item multi-basedata entries of all loaded risks into one
            // collection, so items shared by several risks are gathered together.
            Set<DynamicObject> riskItems = riskDynMap.values().stream().flatMap(x -> {
                MulBasedataDynamicObjectCollection collection1 = (MulBasedataDynamicObjectCollection) x.get("riskitem");
                return collection1.stream();
            }).collect(Collectors.toSet());
            if(riskItems.isEmpty()){
                return false;
            }
            // Keys on the referenced item id; the merge function keeps the first entry when
            // several risks select the same item, so duplicates do not throw.
            riskItemMap = riskItems.stream().collect(Collectors.toMap(
                    x -> x.getLong("fbasedataid_id"),
                    x -> x.get("fbasedataid.defaultdimension") == null ? null :((MulBasedataDynamicObjectCollection) x.get("fbasedataid.defaultdimension")).stream()
                            .map(y -> y.getLong("fbasedataid_id"))
                            .collect(Collectors.toList()),
                    (o1, o2) -> o1
            ));
        }
        //获取风险项参数值集合
        Set<Long> dimensionIds = new HashSet<>();
        // riskItemMap stays null when scanObject is neither "1" nor "2", which makes the check
        // fail.
        if(riskItemMap == null){
            return false;
        }
        for (List<Long> value : riskItemMap.values()) {
            dimensionIds.addAll(value);
        }
        String timeTypeEntity = timeType.equals("1")?TimeTypeEnum.PA_ANALYSISPERIOD.getCode():TimeTypeEnum.BD_PERIOD.getCode();
        // One query over all collected default dimensions picks those whose source is the
        // requested time entity.
        List<Object> timeTypeIds = QueryServiceHelper.queryPrimaryKeys("iba_dimension", new QFilter[]{
                new QFilter("id", "in", dimensionIds)
                        .and("dimensionsource", "=", timeTypeEntity)
        }, null, -1);
        Set<Long> notMatchItemIds = new HashSet<>(10);
        // Each item needs at least one default dimension among timeTypeIds. Example: item A with
        // dimensions [10,11] and timeTypeIds [11] matches, while item B with [12] is recorded as
        // unmatched, making the whole check return false.
        for (Map.Entry<Long, List<Long>> entry : riskItemMap.entrySet()) {//判断单个风险项的时间策略是否匹配
            List<Long> value = entry.getValue();
            if(timeTypeIds.stream().noneMatch(value::contains)){
                notMatchItemIds.add(entry.getKey());
            }
        }
        if(!notMatchItemIds.isEmpty()){
            logger.info("[DATA-RSA] AutoScan checkPeriodMatch error"+notMatchItemIds);
        }
        return notMatchItemIds.isEmpty();
    }

    /**
     * @Description 组织对应财务指标权限校验
     * @Param [riskScanDTO]
     **/
    public static boolean checkOrgFasPermission(RiskScanDTO riskScanDTO) {
        Map<Object, DynamicObject> riskItemMap = null;
        Set<Long> finalRiskItemIdSet = riskScanDTO.getRiskItemIdSet();//风险项集合
        String scanObject = riskScanDTO.getScanObjectStr();
        Set<Long> orgSet = riskScanDTO.getScanOrgIdSet();
        Set<Long> riskIdSet = riskScanDTO.getRiskIdSet();//多个风险单
        if ("1".equals(scanObject)) {
            if(riskIdSet == null || riskIdSet.isEmpty()){
                logger.info("[DATA-RSA] AutoScan checkOrgFasPermission error : riskIdSet.isEmpty");
                return false;
            }
            Map<Object, DynamicObject> riskDynMap = BusinessDataServiceHelper.loadFromCache("iba_risk", "riskitem"
                    , new QFilter[]{new QFilter("id", "in", riskIdSet).and("billstatus", "=", "C")});
            if(riskDynMap.isEmpty()){
                logger.info("[DATA-RSA] AutoScan checkOrgFasPermission error : riskDynMap.isEmpty");
                return false;
            }
            // Replaces the DTO's item set with the ids of the items referenced by the loaded
            // risks.
            finalRiskItemIdSet = riskDynMap.values().stream().flatMap(x -> {
                MulBasedataDynamicObjectCollection collection1 = (MulBasedataDynamicObjectCollection) x.get("riskitem");
                return collection1.stream();
            }).map(v->v.getLong("fbasedataid_id")).collect(Collectors.toSet());
        }
        if(finalRiskItemIdSet == null || finalRiskItemIdSet.isEmpty()){
            logger.info("[DATA-RSA] AutoScan checkOrgFasPermission error : finalRiskItemIdSet.isEmpty");
            return false;
        }
        //filter扫描的可用风险项
        riskItemMap = BusinessDataServiceHelper.loadFromCache("iba_riskitem",
                new QFilter[]{new QFilter("id", "in", finalRiskItemIdSet)
                        .and("enable", "=", "1")});
        if(riskItemMap ==null || riskItemMap.isEmpty()){
            return false;
        }
        // Writes the narrowed, enabled-only item ids back into the DTO; this happens before the
        // overlap test, so the DTO is changed even when the method then returns false. Keys are
        // converted through toString because the cache map is keyed by Object.
        riskScanDTO.setRiskItemIdSet(riskItemMap.keySet().stream().map(v-> Long.parseLong(v.toString())).collect(Collectors.toSet()));
        //取出风险项使用组织，财务指标使用组织的交集
        Map<Object, Map<Object, List<Object>>> riskItemOrgMap = getRiskItemFasOrgMap(riskItemMap,orgSet.toArray());
        if(riskItemOrgMap.isEmpty()){
            logger.info("[DATA-RSA] AutoScan checkOrgFasPermission error : riskItemOrgMap.isEmpty");
            return false;
        }
        return true;
    }

    /**
     * @Description 构建风险计算DTO
     * @Param [riskItemIds, orgIds, periodId, analysisPeriodId, riskMap:风险ID,风险项ID集合]
     **/
    public static List<RiskCalculateDTO> buildCalculateDTOs(Object[] riskItemIds, Object[] orgIds, Object periodId, Object analysisPeriodId,Map<Long,List<Long>> riskMap){
        Map<Long,List<Long>> riskItemRiskMap = new HashMap<>(10);
        Map<Long, Long> riskDutyOrgMap;//风险责任组织
        // Inverts riskMap into item id to risk ids; for example, {R1:[I1,I2], R2:[I1]} becomes
        // {I1:[R1,R2], I2:[R1]}. In the same branch each risk's duty organization id is loaded.
        if(riskMap != null){//是否基于风险扫描[out]riskItemRiskMap<riskItemId,List<riskId>>
            for(Map.Entry<Long,List<Long>> entry:riskMap.entrySet()){
                for(Long riskItemID:entry.getValue()){
                    if(riskItemRiskMap.get(riskItemID)==null){
                        riskItemRiskMap.put(riskItemID, new ArrayList<>(Collections.singletonList(entry.getKey())));
                    }else{
                        riskItemRiskMap.get(riskItemID).add(entry.getKey());
                    }
                }
            }
            Map<Object, DynamicObject> riskDynMap = BusinessDataServiceHelper.loadFromCache("iba_risk", "id, dutyorg"
                    , new QFilter[]{new QFilter("id", "in", riskMap.keySet())});
            riskDutyOrgMap = riskDynMap.values().stream().collect(Collectors.toMap(
                    v -> v.getLong("id"),
                    v -> v.getLong("dutyorg.id")
            ));
        }else{
            // An item-based scan has no risks, so the duty-organization map stays empty and
            // riskItemRiskMap stays empty too; later branches test that emptiness.
            riskDutyOrgMap = new HashMap<>(10);
        }

        Map<Object, DynamicObject> riskItems = BusinessDataServiceHelper.loadFromCache(riskItemIds, "iba_riskitem");
        Map<Object, Map<Object, List<Object>>> riskItemOrgMap = getRiskItemFasOrgMap(riskItems,orgIds);

        List<RiskCalculateDTO> riskCalculateDTOS = new ArrayList<>(riskItems.size());
        String periodName;//核算期间
        // Period names are loaded once, only for ids that were given, and are passed to every DTO
        // of the matching time type.
        if (periodId != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "name",
                    new QFilter[]{new QFilter("id", "=", periodId)});
            periodName = dynamicObject.getString("name");
        }else{
            periodName = null;
        }
        String analysisPeriodName;//分析期间
        if (analysisPeriodId != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("iba_analysisperiod", "name",
                    new QFilter[]{new QFilter("id", "=", analysisPeriodId)});
            analysisPeriodName = dynamicObject.getString("name");
        }else{
            analysisPeriodName = null;
        }
        for (Map.Entry<Object, DynamicObject> entry : riskItems.entrySet()) {
            Object k = entry.getKey();
            DynamicObject riskItem = entry.getValue();
            // Items with no organization overlap for any index produce no DTO.
            if(riskItemOrgMap.get(k)==null){
                continue;
            }
            Map<Object, List<Object>> fasIndexOrgMap = riskItemOrgMap.get(k);//财务指标ID -> 组织ID集合
            // Loaded only to read index numbers; an index missing here later yields an empty
            // number.
            Map<Object, DynamicObject> fasIndexMap = BusinessDataServiceHelper.loadFromCache(fasIndexOrgMap.keySet().toArray(), "iba_fasindex");
            boolean agentIndex = "agentindex".equals(riskItem.get("indexsource"));
            // typeEnum, orgNumber, periodNumber and otherDimensionMap are created per risk item,
            // outside the index loop; params, trigger rows and check organizations are rebuilt for
            // every index, so each index gets its own organizations.
            TimeTypeEnum typeEnum = null;
            String orgNumber=null;
            String periodNumber=null;
            DynamicObjectCollection defaultDims = riskItem.getDynamicObjectCollection("defaultdimension");
            DynamicObjectCollection otherDims = riskItem.getDynamicObjectCollection("otherdimension");
            Map<String, Long> otherDimensionMap = new HashMap<>(otherDims.size());
            for (Map.Entry<Object, List<Object>> fasOrgIndex : fasIndexOrgMap.entrySet()) {
                Object fasIndexId = fasOrgIndex.getKey();
                List<Object> orgIdList = fasOrgIndex.getValue();
                Map<Long, Object[]> params = new HashMap<>(10);
                for (DynamicObject defaultDim : defaultDims) {
                    Long baseDataId = defaultDim.getLong("fbasedataid.id");
                    if(params.containsKey(baseDataId)){
                        continue;
                    }
                    String sourceNumber = defaultDim.getString("fbasedataid.dimensionsource.number");//参数来源
                    // The dimension source picks the value. Organization dimensions get this
                    // index's organization ids, the period sources get the single given period id
                    // and set typeEnum, and any other source gets an empty array.
                    if("bos_org".equals(sourceNumber)){//获取orgIds
                        params.put(baseDataId,orgIdList.toArray());
                        orgNumber = defaultDim.getString("fbasedataid.number");
                    }else if("bd_period".equals(sourceNumber)){//获取periodId
                        params.put(baseDataId,new Object[]{periodId});
                        periodNumber = defaultDim.getString("fbasedataid.number");
                        typeEnum = TimeTypeEnum.BD_PERIOD;
                    }else if("iba_analysisperiod".equals(sourceNumber)){//获取analysisPeriodId
                        params.put(baseDataId,new Object[]{analysisPeriodId});
                        periodNumber = defaultDim.getString("fbasedataid.number");
                        typeEnum = TimeTypeEnum.PA_ANALYSISPERIOD;
                    }else{
                        params.put(baseDataId,new Object[]{});
                    }
                }
                // A pair whose default dimensions contain no period or analysis-period dimension
                // yields no DTO.
                if(typeEnum==null){
                    continue;
                }
                // Other dimensions always get an empty value; otherDimensionMap maps dimension
                // number to id and keeps the first id seen for a number.
                for (DynamicObject otherDim : otherDims) {
                    params.put(otherDim.getLong("fbasedataid.id"),new Object[]{});
                    if(otherDimensionMap.containsKey(otherDim.getString("fbasedataid.number"))){
                        continue;
                    }
                    otherDimensionMap.put(otherDim.getString("fbasedataid.number"), otherDim.getLong("fbasedataid.id"));
                }
                boolean isNullUnit = false;
                String numericalunit = riskItem.getString("numericalunit");
                // For ordinary items the unit comes from the item, and an empty value or the NULL
                // code marks the item unitless. For agent-index items the unit is read again from
                // every trigger row below.
                if(!agentIndex){
                    numericalunit = riskItem.getString("numericalunit");
                    if(StringUtils.isEmpty(numericalunit) || RiskNumericalUnitEnum.NULL.getCode().equals(numericalunit)){
                        isNullUnit = true;
                    }
                }
                DynamicObjectCollection entryentity = riskItem.getDynamicObjectCollection("entryentity");
                List<RiskTriggerCondition> riskTriggerConditions = new ArrayList<>(entryentity.size());
                List<RiskTriggerCondition> riskFilterTriggerConditions = new ArrayList<>(entryentity.size());
                if(!entryentity.isEmpty()){
                    for (DynamicObject entity : entryentity) {
                        // Agent-index items keep only the trigger rows whose index_fasindex
                        // matches the index being processed.
                        if(agentIndex && !fasIndexId.equals(entity.get("index_fasindex.id"))){
                            continue;
                        }
                        if(agentIndex) {
                            numericalunit = entity.getString("index_chartunit");
                            // isNullUnit is reset on every row, so one unitless row does not carry
                            // over to the next.
                            if(StringUtils.isEmpty(numericalunit) || RiskNumericalUnitEnum.NULL.getCode().equals(numericalunit)) {
                                isNullUnit = true;
                            }else{
                                isNullUnit = false;
                            }
                        }
                        String start = entity.getString("start");
                        String end = entity.getString("end");
                        StringBuilder sb1;//数值类型: 转换后的(数值单位/次/条)区间
                        StringBuilder sb2;//数值类型: 转换前的区间
                        // Builds interval text: a start of "-∞" opens with "(", any other start
                        // with "[", and the end always closes with ")". sb1 gets values passed
                        // through UnitConversionUtil.originalConversion for the unit, while sb2
                        // keeps the entered numbers with the unit name appended.
                        if("-∞".equals(start)){
                            sb1 = new StringBuilder("(");
                            sb2 = new StringBuilder("(");
                        }else{
                            sb1 = new StringBuilder("[");
                            sb2 = new StringBuilder("[");
                        }
                        // Bounds containing ∞ and unitless rows are copied as text. Any other
                        // bound must parse as a BigDecimal, or a NumberFormatException is thrown.
                        if (isNullUnit || start.contains("∞")) {
                            sb1.append(start);
                            sb2.append(start);
                        } else {
                            if(agentIndex){
                                sb1.append(UnitConversionUtil.originalConversion(new BigDecimal(start), AgentRiskNumericalUnitEnum.getEnum(numericalunit)));
                                sb2.append(start).append(AgentRiskNumericalUnitEnum.getEnum(numericalunit).getName());
                            }else{
                                sb1.append(UnitConversionUtil.originalConversion(new BigDecimal(start), RiskNumericalUnitEnum.getEnum(numericalunit)));
                                sb2.append(start).append(RiskNumericalUnitEnum.getEnum(numericalunit).getName());
                            }
                        }
                        sb1.append(", ");
                        sb2.append(", ");
                        if (isNullUnit || end.contains("∞")) {
                            sb1.append(end);
                            sb2.append(end);
                        } else {
                            if(agentIndex){
                                sb1.append(UnitConversionUtil.originalConversion(new BigDecimal(end), AgentRiskNumericalUnitEnum.getEnum(numericalunit)));
                                sb2.append(end).append(AgentRiskNumericalUnitEnum.getEnum(numericalunit).getName());
                            }else{
                                sb1.append(UnitConversionUtil.originalConversion(new BigDecimal(end), RiskNumericalUnitEnum.getEnum(numericalunit)));
                                sb2.append(end).append(RiskNumericalUnitEnum.getEnum(numericalunit).getName());
                            }
                        }
                        sb1.append(")");
                        sb2.append(")");
                        // Rows without conditionjson_tag go into the shared condition list. Tagged
                        // rows also keep their tag and condition so that each can later rebuild
                        // its DTO's parameters.
                        if (StringUtils.isBlank(entity.getString("conditionjson_tag"))) {
                            riskTriggerConditions.add(new RiskTriggerCondition(sb1.toString(),
                                    entity.getLong("level.id"), entity.getString("influence"), sb2.toString()));
                        } else {
                            riskFilterTriggerConditions.add(new RiskTriggerCondition(sb1.toString(),
                                    entity.getLong("level.id"), entity.getString("influence"), sb2.toString(),
                                    entity.getString("conditionjson_tag"), entity.getString("condition")));
                        }
                    }
                }
                Object[] checkOrgIdArray;
                // In a risk-based scan the check organizations are the duty organizations of the
                // risks that select this item, narrowed to this index's organizations. Example:
                // risks [R1,R2] with duty organizations [O1,O3] and index organizations [O1,O2]
                // give [O1]. In an item-based scan all of the index's organizations are checked.
                if(!riskItemRiskMap.isEmpty()){//基于风险
                    List<Long> riskIds = riskItemRiskMap.get(riskItem.getLong("id"));
                    List<Object> dutyOrgIds = new ArrayList<>(riskIds.size());
                    for(Long riskId:riskIds){
                        dutyOrgIds.add(riskDutyOrgMap.get(riskId));
                    }
                    dutyOrgIds.retainAll(orgIdList);
                    checkOrgIdArray = dutyOrgIds.toArray();
                }else{//基于风险项
                    checkOrgIdArray = orgIdList.toArray();
                }
                String fasIndexNumber = fasIndexMap.get(fasIndexId)==null?"":fasIndexMap.get(fasIndexId).getString("number");
                if(!riskTriggerConditions.isEmpty()) {
                    // The period id and name passed follow typeEnum: BD_PERIOD uses the accounting
                    // period, and the analysis-period type uses the analysis period.
                    RiskCalculateDTO dto = new RiskCalculateDTO(Long.valueOf(fasIndexId.toString()), params, orgNumber, periodNumber,
                            fasIndexNumber,
                            riskItem, otherDimensionMap,checkOrgIdArray,
                            riskItemRiskMap.isEmpty() ? null : riskItemRiskMap.get(riskItem.getLong("id")),
                            typeEnum == TimeTypeEnum.BD_PERIOD ? periodId : analysisPeriodId, typeEnum,
                            typeEnum == TimeTypeEnum.BD_PERIOD ? periodName : analysisPeriodName,
                            riskDutyOrgMap,riskTriggerConditions);
                    dto.setNumericalUnit(numericalunit);
                    if(agentIndex) {
                        dto.setAgentIndexId(riskItem.getLong("agentindex.id"));
                    }
                    riskCalculateDTOS.add(dto);
                }
                if(!riskFilterTriggerConditions.isEmpty()){
                    // Each filtered condition becomes its own DTO with a single condition, and its
                    // parameters are then reshaped from that condition's JSON.
                    for (RiskTriggerCondition riskFilterTriggerCondition : riskFilterTriggerConditions) {
                        RiskCalculateDTO dto = new RiskCalculateDTO(Long.valueOf(fasIndexId.toString()), params, orgNumber, periodNumber,
                                fasIndexNumber,
                                riskItem, otherDimensionMap,checkOrgIdArray,
                                riskItemRiskMap.isEmpty() ? null : riskItemRiskMap.get(riskItem.getLong("id")),
                                typeEnum == TimeTypeEnum.BD_PERIOD ? periodId : analysisPeriodId, typeEnum,
                                typeEnum == TimeTypeEnum.BD_PERIOD ? periodName : analysisPeriodName,
                                riskDutyOrgMap,Collections.singletonList(riskFilterTriggerCondition));
                        dto.setNumericalUnit(numericalunit);
                        if(agentIndex) {
                            dto.setAgentIndexId(riskItem.getLong("agentindex.id"));
                        }
                        dto.rebuildParamMap(riskFilterTriggerCondition.getConditionJson());
                        riskCalculateDTOS.add(dto);
                    }
                }

            }
        }
        return riskCalculateDTOS;
    }

    /**
      * @Description 组织指标对应的交集
      * @Param [riskItems,orgIds]
      * [out]Map<Object, Map<Object, List<Object>>> orgParamsMap：{riskItemId:{fasIndexId:orgIds}}
      **/
    public static Map<Object, Map<Object, List<Object>>> getRiskItemFasOrgMap(Map<Object, DynamicObject> riskItems, Object[] orgIds) {
        Set<Object> riskItemSet = riskItems.keySet();
        Set<Object> fasIndexSet = new HashSet<>(10);
        Map<Object, Set<Object>> riskItemFasIndexMap = new HashMap<>(riskItems.size());
        for (Map.Entry<Object, DynamicObject> entry : riskItems.entrySet()) {
            Object riskItemId = entry.getKey();
            DynamicObject riskItem = entry.getValue();
            if (IndexSourceEnum.FASINDEX.getCode().equals(riskItem.get("indexsource"))) {
                Object fasIndexId = riskItem.get("fasindex.id");
                fasIndexSet.add(fasIndexId);
                Set<Object> fasSet = riskItemFasIndexMap.get(riskItemId);
                if (fasSet == null) {
                    fasSet = new HashSet<>(10);
                    fasSet.add(fasIndexId);
                    riskItemFasIndexMap.put(riskItemId, fasSet);
                } else {
                    riskItemFasIndexMap.get(riskItemId).add(fasIndexId);
                }
            } else if (IndexSourceEnum.AGENT_INDEX.getCode().equals(riskItem.get("indexsource"))) {
                DynamicObjectCollection entryEntity = riskItem.getDynamicObjectCollection("entryentity");
                for (DynamicObject e : entryEntity) {
                    Object fasIndexId = e.get("index_fasindex.id");
                    fasIndexSet.add(fasIndexId);
                    Set<Object> fasSet = riskItemFasIndexMap.get(riskItemId);
                    if (fasSet == null) {
                        fasSet = new HashSet<>(10);
                        fasSet.add(fasIndexId);
                        riskItemFasIndexMap.put(riskItemId, fasSet);
                    } else {
                        riskItemFasIndexMap.get(riskItemId).add(fasIndexId);
                    }
                }
            }
        }
        Map<Object, List<Object>> orgRiskItemParamsMap = new HashMap<>(riskItemSet.size());
        Map<Object, List<Object>> orgFasIndexParamsMap = new HashMap<>(riskItemSet.size());
        // Organization lists are filled in the order of orgIds, so the intersections keep that
        // order.
        for (Object orgId : orgIds) {
            QFilter riskDataFilter = BaseDataServiceHelper.getBaseDataFilter("iba_riskitem", Long.parseLong(orgId.toString()));
            riskDataFilter.and(new QFilter("enable", "=", '1'));
            riskDataFilter.and(new QFilter("id", "in", riskItemSet));
            Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("iba_riskitem", riskDataFilter.toArray());
            for (Object riskItemId : dynamicObjectMap.keySet()) {
                if (orgRiskItemParamsMap.get(riskItemId) == null) {
                    List<Object> list = new ArrayList<>(orgIds.length);
                    list.add(orgId);
                    orgRiskItemParamsMap.put(riskItemId, list);
                } else {
                    orgRiskItemParamsMap.get(riskItemId).add(orgId);
                }
            }
            QFilter fasIndexDataFilter = BaseDataServiceHelper.getBaseDataFilter("iba_fasindex", Long.parseLong(orgId.toString()));
            fasIndexDataFilter.and(new QFilter("enable", "=", '1'));
            fasIndexDataFilter.and(new QFilter("id", "in", fasIndexSet));
            Map<Object, DynamicObject> fasIndexMap = BusinessDataServiceHelper.loadFromCache("iba_fasindex", fasIndexDataFilter.toArray());
            for (Object fasIndexId : fasIndexMap.keySet()) {
                if (orgFasIndexParamsMap.get(fasIndexId) == null) {
                    List<Object> list = new ArrayList<>(orgIds.length);
                    list.add(orgId);
                    orgFasIndexParamsMap.put(fasIndexId, list);
                } else {
                    orgFasIndexParamsMap.get(fasIndexId).add(orgId);
                }
            }
        }
        // Only the map sizes and the per-key list lengths are logged, not the organization ids.
        StringBuilder sb = new StringBuilder();
        sb.append("[DATA-RSA] orgRiskItemParamsMap value: ");
        logger.info("[DATA-RSA] OrgRiskParamsMap size:" + orgRiskItemParamsMap.size());
        for (Map.Entry<Object, List<Object>> entry : orgRiskItemParamsMap.entrySet()) {
            sb.append(entry.getKey()).append(": size").append(entry.getValue().size()).append(";  ");
        }
        logger.info(sb.toString());

        StringBuilder sb1 = new StringBuilder();
        sb1.append("[DATA-RSA] orgFasIndexParamsMap value:");
        logger.info("[DATA-RSA] OrgFasIndexParamsMap size:" + orgFasIndexParamsMap.size());
        for (Map.Entry<Object, List<Object>> entry : orgFasIndexParamsMap.entrySet()) {
            sb1.append(entry.getKey()).append(": size").append(entry.getValue().size()).append(";  ");
        }
        logger.info(sb1.toString());

        Map<Object, Map<Object, List<Object>>> orgParamsMap = new HashMap<>(riskItemSet.size());
        Set<Object> riskItemIds = new HashSet<>(orgRiskItemParamsMap.keySet());
        for (Object riskItemId : riskItemIds) {
            if (orgRiskItemParamsMap.get(riskItemId) == null) {
                continue;
            }
            List<Object> orgids = new ArrayList<>(orgRiskItemParamsMap.get(riskItemId));
            Set<Object> fasIndexIds = riskItemFasIndexMap.get(riskItemId);
            if (fasIndexIds == null) {
                continue;
            }
            for (Object fasIndexId : fasIndexIds) {
                List<Object> fasOrgIds = orgFasIndexParamsMap.get(fasIndexId);
                if (fasOrgIds == null) {
                    continue;
                }
                // Works on a copy so that the item's organization list stays intact for its next
                // index.
                List<Object> copyOrgIds = new ArrayList<>(orgids);
                copyOrgIds.retainAll(fasOrgIds);
                if (!copyOrgIds.isEmpty()) {
                    Map<Object, List<Object>> fasOrgMap = orgParamsMap.get(riskItemId);
                    if (fasOrgMap == null) {
                        fasOrgMap = new HashMap<>(4);
                    }
                    fasOrgMap.put(fasIndexId, copyOrgIds);
                    orgParamsMap.put(riskItemId, fasOrgMap);
                }
            }
        }
        return orgParamsMap;
    }

    /**
     * Returns the union, over all given organizations, of the items in riskItemSet that are
     * enabled and usable by that organization. It runs one cache load per organization and returns
     * an empty set when orgIds is empty.
     */
    public static Set<Object> validateRiskItem(Set<Object> riskItemSet,Object[] orgIds){
        Set<Object> availableRiskItems = new HashSet<>(10);
        for (Object orgId : orgIds) {
            QFilter riskDataFilter = BaseDataServiceHelper.getBaseDataFilter("iba_riskitem", Long.parseLong(orgId.toString()));
            riskDataFilter.and(new QFilter("enable", "=", '1'));
            riskDataFilter.and(new QFilter("id", "in", riskItemSet));
            Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("iba_riskitem", riskDataFilter.toArray());
            availableRiskItems.addAll(dynamicObjectMap.keySet());
        }
        return availableRiskItems;
    }

}
