/*
 * Builds the data behind a role-based index dashboard. queryRoleIndexLib loads the enabled index
 * libraries linked to a user's roles. queryIndexData takes those libraries and keeps up to N agent
 * indexes whose period dimension comes from analysis periods. For each index it checks dimension
 * permissions, then queries the latest month's figure with year-on-year growth and a monthly
 * series. A fresh copy of the recent month periods is pruned per index by validatePermission, and
 * both queries filter on the organisation and the remaining periods through buildDimFilters. The
 * result is keyed by agent index id in library order, and indexes without permission are left out.
 */
package kd.macc.iba.trend.roleindex.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.iba.enums.AgentIndexAspectEnum;
import kd.macc.iba.enums.AnalysisPeriodHierarchyEnum;
import kd.macc.iba.enums.DeriveIndexFetchTypeEnum;
import kd.macc.iba.enums.DeriveIndexTypeEnum;
import kd.macc.iba.enums.FasIndexComparisonEnum;
import kd.macc.iba.faf.bservice.perm.DataPermTypeEnum;
import kd.macc.iba.faf.bservice.perm.service.dto.DimMemPermission;
import kd.macc.iba.faf.bservice.perm.service.dto.UserDimMemPermission;
import kd.macc.iba.faf.util.PermissionUtil;
import kd.macc.iba.fasindex.FasIndexHelper;
import kd.macc.iba.fasindex.QueryFasIndexParam;
import kd.macc.iba.helper.PAAnalysisPeriodHelper;
import kd.macc.iba.model.agent.AIDimension;
import kd.macc.iba.model.agent.AgentIndex;
import kd.macc.iba.model.index.FasIndex;

/**
 * 角色指标看板数据服务
 */
public class RoleIndexDataService {

    private static final Log logger = LogFactory.getLog(RoleIndexDataService.class);

    /**
     * 查询指标数据<br/>
     *     返回值Object: 对应map List<Object[]>
     */
    public LinkedHashMap<Long, Object> queryIndexData(DynamicObject[] roleIndexLibs, int indexTopN, Long orgId) {
        // Any failure is logged. A KDBizException is rethrown as is so its localized message
        // reaches the caller; every other exception is replaced by a generic localized business
        // exception.
        try {
            logger.info("indexTopN 数量：{}, roleIndexLibs : {}", indexTopN, Objects.isNull(roleIndexLibs) ? 0 : roleIndexLibs.length);
            // 获取看板指标，以指标库顺序，最多取指定数量
            List<AgentIndex> agentIndexes = queryAgentIndexes(roleIndexLibs, indexTopN);
            // No libraries, no qualifying index or an indexTopN of 0 all yield an empty map rather
            // than an error.
            if (agentIndexes.isEmpty()) return new LinkedHashMap<>(0);
            // 获取截止日期是上个月末的可用期间
            DynamicObject[] beforeCurrentMonthPeriods = PAAnalysisPeriodHelper.getLessThanNow(AnalysisPeriodHierarchyEnum.MONTH, 13);
            // At least one period is required because element 0 becomes the reference month for
            // the current-year query.
            if (beforeCurrentMonthPeriods.length == 0) {
                throw new KDBizException(ResManager.loadKDString("未找到截止日期为上月的分析期间，请联系管理员。", "RoleIndexDataService_1", "macc-iba-business"));
            }
            // 可用期间里，距离当前最近的一个月
            DynamicObject lastMonthDy = beforeCurrentMonthPeriods[0];

            // Keyed by period id. A duplicate id would make toMap throw IllegalStateException,
            // which the catch turns into the generic failure message.
            Map<Long, DynamicObject> beforeCurrentMonthPeriodMap = Arrays.stream(beforeCurrentMonthPeriods).collect(Collectors.toMap(dy->dy.getLong("id"), dy->dy));
            // indexId : map(dataType: value)
            //          -> currentYearIndexData: List<Object[]>
            //          -> lastMonthIndexData  : List<Object[]>
            LinkedHashMap<Long, Object> totalDataMap = new LinkedHashMap<>();
            for (AgentIndex agentIndex : agentIndexes) {
                Map<String, Object> indexDataMap = new HashMap<>();
                // Each index gets its own copy because validatePermission removes periods
                // according to that index's analysis system. Sharing one map would carry one
                // index's pruning into the next.
                HashMap<Long, DynamicObject> periodMap = new HashMap<>(beforeCurrentMonthPeriodMap);
                boolean permission = validatePermission(agentIndex, orgId, periodMap);
                // A rejected index, or one left with no permitted period, gets no entry at all in
                // the result.
                if (!permission || periodMap.size() == 0) {
                    logger.info("数据:{}没有权限", agentIndex.getAgentIndexDy().getLong("id"));
                    continue;
                }
                // 获取本年度数据，包含同比、环比数据
                if (periodMap.containsKey(lastMonthDy.getLong("id"))) {
                    // Reached only if the reference month survived pruning. Otherwise the index's
                    // map holds only the "lastMonthIndexData" key.
                    List<Object[]> currentYearIndexData = queryCurrentYearData(agentIndex, orgId, lastMonthDy);
                    indexDataMap.put("currentYearIndexData", currentYearIndexData);
                }
                // 获取近13个月数据
                List<Object[]> last13MonthIndexData = queryLast13MonthData(agentIndex, orgId, periodMap);
                indexDataMap.put("lastMonthIndexData", last13MonthIndexData);

                // The declared value type is Object, but the value is always this Map<String,
                // Object>.
                totalDataMap.put(agentIndex.getId(), indexDataMap);
            }
            return totalDataMap;
        } catch (Exception e) {
            logger.error("查询指标数据失败", e);
            if (e instanceof KDBizException) throw e;
            throw new KDBizException(ResManager.loadKDString("查询指标数据失败。", "RoleIndexDataService_2", "macc-iba-business"));
        }
    }

    /**
     * 校验权限
     * @param agentIndex 指标
     * @param orgId 核算组织id
     * @param periodMap 期间集合，无权限的期间会被移除
     * @return true: 有权限; false: 无权限
     */
    private boolean validatePermission(AgentIndex agentIndex, Long orgId, Map<Long, DynamicObject> periodMap) {
        // Permissions are read for the current request user within the index's analysis system, so
        // the same index can pass for one user and fail for another.
        long currUserId = RequestContext.get().getCurrUserId();
        long anaSystemId = agentIndex.getAgentIndexDy().getLong("anasystem_id");
        UserDimMemPermission allDimPermission = PermissionUtil.getAllDimPermission(currUserId, anaSystemId);
        // Rules apply only when the undefine flag equals Boolean.FALSE. In any other case the
        // method returns true and leaves periodMap untouched.
        if (allDimPermission.getUndefine() == Boolean.FALSE) {
            allDimPermission.setAllMemberToString();
            Map<String, DimMemPermission> permissions = allDimPermission.getPermissions();
            // 组织-只能看汇总
            AIDimension orgDim = agentIndex.getOrgDim();
            // Permissions are looked up by dimension number. A missing entry places no restriction
            // on that dimension.
            DimMemPermission orgDimPermission = permissions.get(orgDim.getDimension().getNumber());
            if (orgDimPermission != null && DataPermTypeEnum.SUMMARY.getCode().equals(orgDimPermission.getDpt())) {
                return false;
            }
            // 组织-可看明细，且没有该组织权限
            if (orgDimPermission != null && (DataPermTypeEnum.MEMBER_ONLY.getCode().equals(orgDimPermission.getDpt())
                    || DataPermTypeEnum.MEMBER_AND_SUMMARY.getCode().equals(orgDimPermission.getDpt()))) {
                // The organisation id is checked as its decimal string, for example 1001L becomes
                // "1001".
                if (!UserDimMemPermission.validatePermission(orgDimPermission, orgId.toString())) {
                    return false;
                }
            }
            // 除期间、组织以外的维度-只能看明细
            LinkedHashMap<String, AIDimension> otherAIDims = agentIndex.getOtherAIDims();
            for (Map.Entry<String, AIDimension> entry : otherAIDims.entrySet()) {
                String key = entry.getKey();
                DimMemPermission dimMemPermission = permissions.get(key);
                // The keys of otherAIDims serve directly as permission keys. A member-only
                // permission on any one of these dimensions rejects the whole index.
                if (dimMemPermission != null && DataPermTypeEnum.MEMBER_ONLY.getCode().equals(dimMemPermission.getDpt())) {
                    return false;
                }
            }
            // 期间-只能看汇总
            AIDimension periodDim = agentIndex.getPeriodDim();
            DimMemPermission periodDimPermission = permissions.get(periodDim.getDimension().getNumber());
            if (periodDimPermission != null && DataPermTypeEnum.SUMMARY.getCode().equals(periodDimPermission.getDpt())) {
                return false;
            }
            // 期间-可看明细，移除无权限的期间
            if (periodDimPermission != null && (DataPermTypeEnum.MEMBER_ONLY.getCode().equals(periodDimPermission.getDpt())
                    || DataPermTypeEnum.MEMBER_AND_SUMMARY.getCode().equals(periodDimPermission.getDpt()))) {
                // The explicit iterator allows entries to be removed during the walk without a
                // ConcurrentModificationException. If every period is removed, the caller treats
                // the empty map as no permission.
                Iterator<Map.Entry<Long, DynamicObject>> iterator = periodMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Long, DynamicObject> next = iterator.next();
                    String key = next.getKey().toString();
                    if (!UserDimMemPermission.validatePermission(periodDimPermission, key)) {
                        iterator.remove();
                    }
                }
            }
        }
        return true;
    }

    /**
     * 获取本年度截止上月末数据：
     * 同比+环[环比可选]/同比
     */
    private List<Object[]> queryCurrentYearData(AgentIndex agentIndex, Long orgId, DynamicObject lastMonthDy) {
        List<Object[]> currentYearIndexData = new ArrayList<>(1);

        // 构建维度过滤条件
        Map<Long, Object[]> dimFilters = buildDimFilters(agentIndex, new Long[]{orgId}, new Long[]{lastMonthDy.getLong("id")});

        FasIndex annualFasIndex;
        if (agentIndex.isMulAspect()) {
            // 多视角下取年度分析视角
            annualFasIndex = agentIndex.getFasIndex(AgentIndexAspectEnum.ANNUAL_ANALYSIS);
        } else {
            // 单视角下
            annualFasIndex = agentIndex.getSingleAspectFasIndex();
        }
        // 年同比派生指标为系统计算时，从主指标中一并查询C-01的数据
        Tuple<DeriveIndexFetchTypeEnum, FasIndex> annualContrastFasIndexTuple = agentIndex.getDeriveIndex(DeriveIndexTypeEnum.YEARONYEAR, AgentIndexAspectEnum.ANNUAL_ANALYSIS);
        // SYSTEM_CALC means the growth rate comes from the main index's C-01 column in the same
        // query. For any other fetch type the growth rate stays null unless a derived index is
        // registered.
        boolean useMainIndexContrast = annualContrastFasIndexTuple.item1 == DeriveIndexFetchTypeEnum.SYSTEM_CALC;
        // 取C-00的数据，系统计算时同时取C-01的数据
        if (annualFasIndex != null) {
            String comparisonTypes = FasIndexComparisonEnum.C_00.getCode();
            if (useMainIndexContrast) {
                comparisonTypes = String.join(",",
                        FasIndexComparisonEnum.C_00.getCode(), FasIndexComparisonEnum.C_01.getCode());
            }
            // comparisonTypes is a comma-joined list of codes, which gains the C-01 code only in
            // the SYSTEM_CALC case.
            QueryFasIndexParam queryFasIndexParam = new QueryFasIndexParam(annualFasIndex.getId(), comparisonTypes, dimFilters);

            try (DataSet dataSet = FasIndexHelper.queryFasIndexData(agentIndex.getId(), queryFasIndexParam)) {
                String periodDimNum = agentIndex.getPeriodDim().getDimension().getNumber();
                for (Row row : dataSet) {
                    BigDecimal annualGrowthRate = null;
                    if (useMainIndexContrast) {
                        annualGrowthRate = row.getBigDecimal(FasIndexComparisonEnum.C_01.getFieldName());
                    }
                    // Each row becomes [period id, C-00 value, growth rate or null].
                    currentYearIndexData.add(new Object[]{row.getLong(periodDimNum), row.getBigDecimal(FasIndexComparisonEnum.C_00.getFieldName()), annualGrowthRate});
                }
            }
        }

        // 若有年同比派生指标，那么取其数据
        FasIndex annualContrastFasIndex = annualContrastFasIndexTuple.item2;
        // 注册了才取，否则为null(前面给的null)
        if (annualContrastFasIndex != null) {
            QueryFasIndexParam queryFasIndexParam1 = new QueryFasIndexParam(annualContrastFasIndex.getId(), String.join(",", FasIndexComparisonEnum.C_00.getCode()),
                    dimFilters);

            try (DataSet dataSet = FasIndexHelper.queryFasIndexData(agentIndex.getId(), queryFasIndexParam1)) {
                // The derived index's value is read from the column "_index_" followed by its
                // number, not from a comparison field.
                String fasIndexField = "_index_" + annualContrastFasIndex.getNumber();
                for (Row row : dataSet) {
                    BigDecimal annualGrowthRate = row.getBigDecimal(fasIndexField);
                    // The growth rate is written into slot 2 of the first row, replacing any C-01
                    // value; a placeholder row is added first when the main query returned none.
                    // If several rows are read, the last one wins.
                    if (currentYearIndexData.isEmpty()) {
                        currentYearIndexData.add(new Object[]{lastMonthDy.getLong("id"), null, null});
                    }
                    currentYearIndexData.get(0)[2] = annualGrowthRate;
                }
            }
        }
        // 模型层都没数据返回时，当做全空数据返回
        if (currentYearIndexData.isEmpty()) {
            // A placeholder row [reference month id, null, null] keeps the result non-empty when
            // neither query returned data.
            currentYearIndexData.add(new Object[]{lastMonthDy.getLong("id"), null, null});
        }

        return currentYearIndexData;
    }

    /**
     * 查询近13个月数据
     */
    private List<Object[]> queryLast13MonthData(AgentIndex agentIndex, Long orgId, Map<Long, DynamicObject> periodMap) {
        List<Object[]> last13MonthIndexData = new ArrayList<>(13);
        // The filter covers every permitted period, so one query returns the whole series.
        Map<Long, Object[]> dimFilters = buildDimFilters(agentIndex, new Long[]{orgId}, periodMap.keySet().toArray(new Long[0]));
        FasIndex monthFasIndex;
        if (agentIndex.isMulAspect()) {
            monthFasIndex = agentIndex.getFasIndex(AgentIndexAspectEnum.MONTHLY_ANALYSIS);
        } else {
            monthFasIndex = agentIndex.getSingleAspectFasIndex();
        }
        if (monthFasIndex != null) {
            QueryFasIndexParam queryFasIndexParam = new QueryFasIndexParam(monthFasIndex.getId(), FasIndexComparisonEnum.C_00.getCode(),
                    dimFilters);

            try (DataSet dataSet = FasIndexHelper.queryFasIndexData(agentIndex.getId(), queryFasIndexParam)) {
                String periodDimNum = agentIndex.getPeriodDim().getDimension().getNumber();
                // The monthly value is read from the column "_index_" followed by the index
                // number.
                String indexMeasureNumber = "_index_" + monthFasIndex.getNumber();
                for (Row row : dataSet) {
                    last13MonthIndexData.add(new Object[]{row.getLong(periodDimNum), row.getBigDecimal(indexMeasureNumber)});
                }
            }
        }
        // 若部分时间段为空，需自动补齐
        Set<Long> existDataPeriods = last13MonthIndexData.stream().map(array -> (Long) array[0]).collect(Collectors.toSet());
        Set<Long> allMustDataPeriods = periodMap.keySet();
        for (Long periodId : allMustDataPeriods) {
            if (!existDataPeriods.contains(periodId)) {
                // Gaps are padded with null values. For example, 13 permitted periods with 10
                // returned rows gain 3 null rows, giving 13 in total.
                last13MonthIndexData.add(new Object[]{periodId, null});
            }
        }
        // Rows are sorted by numeric period id ascending. A duplicate period row from the query
        // would remain in the result.
        last13MonthIndexData.sort(Comparator.comparingLong(o -> (Long) o[0]));

        return last13MonthIndexData;
    }

    /**
     * 查询角色关联的指标库
     * @param userId 用户id
     */
    public DynamicObject[] queryRoleIndexLib(long userId) {
        Set<String> roleIds = PermissionServiceHelper.getRolesByUser(userId);
        // Returns null rather than an empty array when the user has no roles. queryIndexData
        // accepts null and returns an empty map.
        if (roleIds == null || roleIds.isEmpty()) return null;
        // 筛选条件：角色关联、启用
        QFilter roleQFilter = new QFilter("role",  "in", roleIds).and("enable", "=", "1");
        // Only the "indexentry.agentindex" property is loaded. The order of the libraries follows
        // the values of the returned map, and that order sets which indexes fill the top-N quota
        // first.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.loadFromCache(
                "iba_role_indexlib", "indexentry.agentindex", roleQFilter.toArray()).values().toArray(new DynamicObject[0]);
        return dynamicObjects;
    }

    /**
     * 从指标库明细中，获取代理指标
     * @param roleIndexLibs 角色指标库
     * @return 代理指标列表
     */
    private List<AgentIndex>  queryAgentIndexes(DynamicObject[] roleIndexLibs, int indexTopN) {
        if (roleIndexLibs == null || roleIndexLibs.length == 0) return new ArrayList<>(0);

        // The quota is shared across libraries. For example, with indexTopN 5, a first library
        // with 3 qualifying entries and a second with 4 yields 3 + 2 = 5 indexes.
        int remainCount = indexTopN;
        List<AgentIndex> allIndexes = new ArrayList<>();
        for (DynamicObject roleIndexLibDy : roleIndexLibs) {
            DynamicObjectCollection indexEntryCol = roleIndexLibDy.getDynamicObjectCollection("indexentry");
            // 只保留期间维度来源为分析期间的指标
            List<AgentIndex> currentIndexes = indexEntryCol.stream().map(indexEntryDy -> {
                Long agentIndexId = indexEntryDy.getLong("agentindex.id");
                return new AgentIndex(agentIndexId);
            }).filter(agentIndex -> "iba_analysisperiod".equals(agentIndex.getPeriodDim().getDimension().getSrcEntityNum()))
                    .limit(remainCount).collect(Collectors.toList());
            allIndexes.addAll(currentIndexes);
            remainCount -= currentIndexes.size();
            // The loop stops once the quota is used up, so later libraries are never read.
            if (remainCount <= 0) break;
        }
        return allIndexes;
    }

    /**
     * Only the organisation and period dimensions are constrained, each keyed by its dimension id.
     * All other dimensions are left unfiltered.
     */
    private Map<Long, Object[]> buildDimFilters(AgentIndex agentIndex, Object[] orgIds, Object[] periodIds) {
        Map<Long, Object[]> dimFilters = new HashMap<>(4);
        dimFilters.put(agentIndex.getOrgDim().getDimension().getId(), orgIds);
        dimFilters.put(agentIndex.getPeriodDim().getDimension().getId(), periodIds);
        return dimFilters;
    }

}
