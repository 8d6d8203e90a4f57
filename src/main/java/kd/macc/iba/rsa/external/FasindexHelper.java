/*
 * Reads an index model's required and custom dimensions after a permission check for the using
 * organization, and runs index calculations whose results come back as cached datasets. Every
 * query goes through queryFasIndexCachedDataSet. When an agent-index ID is given,
 * beforeQueryProcess first reads that agent index's per-dimension total values and adds them as
 * default IN filters on the parameter object. commitMix then runs the calculation, and the cacheId
 * it returns is turned into a CachedDataSet. Because the parameter object is modified, a later
 * call on the same object without an agent index still uses the rewritten filters.
 */
package kd.macc.iba.rsa.external;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.iba.faf.fas.index.model.FAFIndex;
import kd.macc.iba.faf.fas.service.factory.FAFIndexServiceFactory;
import kd.macc.iba.fasindex.QueryFasIndexParam;
import kd.macc.iba.rsa.constant.RSAEntityConstants;

/**
 * 调用财务分析：指标查询服务；
 *
 */
public class FasindexHelper {

    private static final Log logger = LogFactory.getLog(FasindexHelper.class);

    /**
     * Name passed to Algo.create when a cached result is converted into a DataSet.
     */
    private static final String ALGO = FasindexHelper.class.getName();

    /**
     * 获取财务分析指标必须维度的ID
     *
     * @param fsaindexId 模型ID
     * @param useOrgId   使用组织
     * @return 必须维度的ID
     */
    public static List<Long> getNecessityDimensionFromFsaindex(long fsaindexId, long useOrgId) {

        // Holds at most two IDs, the org dimension first and then the period dimension, each only
        // if the model defines it. A model with neither returns an empty list.
        List<Long> idList = new ArrayList<>(2);
        FAFIndexDynamicObject object = FAFIndexDynamicObject.create(fsaindexId);
        object.checkPerm(useOrgId);

        FAFIndex root = object.getRoot();

        DynamicObject orgDimension = root.getDimensionOrg();
        if (orgDimension != null) {
            idList.add(orgDimension.getLong("id"));
        }
        DynamicObject periodDimension = root.getDimensionPeriod();
        if (periodDimension != null) {
            idList.add(periodDimension.getLong("id"));
        }

        return idList;
    }

    /**
     * 获取财务分析指标的自定义维度
     *
     * @param fsaindexId 模型ID
     * @param useOrgId   使用组织
     * @return 自定义维度的ID
     */
    public static List<Long> getDimensionFromFsaindex(long fsaindexId, long useOrgId) {

        List<Long> idList = new ArrayList<>(2);
        FAFIndexDynamicObject object = FAFIndexDynamicObject.create(fsaindexId);
        object.checkPerm(useOrgId);

        FAFIndex root = object.getRoot();

        List<DynamicObject> dimensionList = root.getDimensions();
        // A model with no dimensions returns an empty list before the org and period checks run.
        if ((dimensionList == null) || (dimensionList.isEmpty())) {
            return idList;
        }

        for (DynamicObject obj : dimensionList) {
            idList.add(obj.getLong("id"));
        }

        // Removes the org and period IDs so only custom dimensions remain. For example, dimensions
        // [10, 20, 30] with org 10 and period 20 give [30]. Long.valueOf forces remove(Object)
        // rather than remove(int index), and only the first matching entry is removed.
        DynamicObject orgDimension = root.getDimensionOrg();
        if (orgDimension != null) {
            idList.remove(Long.valueOf(orgDimension.getLong("id")));
        }
        DynamicObject periodDimension = root.getDimensionPeriod();
        if (periodDimension != null) {
            idList.remove(Long.valueOf(periodDimension.getLong("id")));
        }

        return idList;
    }

    /**
     * 财务分析指标查询
     */
    public static DataSet queryFasIndexData(QueryFasIndexParam param) {
        // Same as the agent-index overload with no agent index, so no default total-value filters
        // are added.
        return queryFasIndexData(null, param);
    }

    /**
     * 财务分析指标查询
     *
     * @param agentIndexId 代理业务指标ID
     */
    public static DataSet queryFasIndexData(Long agentIndexId, QueryFasIndexParam param) {
        CachedDataSet cachedDataSet = queryFasIndexCachedDataSet(agentIndexId, param);
        return cachedDataSet.toDataSet(Algo.create(ALGO), true);
    }

    /**
     * 查询财务分析指标返回DataSet
     *
     * @return CachedDataSet
     */
    public static CachedDataSet queryFasIndexCachedDataSet(QueryFasIndexParam fasIndexParam) {
        return queryFasIndexCachedDataSet(null, fasIndexParam);
    }

    /**
     * 查询财务分析指标返回DataSet
     *
     * @param agentIndexId     代理业务指标ID
     * @return CachedDataSet
     */
    public static CachedDataSet queryFasIndexCachedDataSet(Long agentIndexId, QueryFasIndexParam fasIndexParam) {
        // Must run first: it may set the after-processed filters, which the next lines prefer over
        // the raw IN and NOT IN filters.
        beforeQueryProcess(agentIndexId, fasIndexParam);

        Long fasIndexId = fasIndexParam.getFasIndexId();
        Map<String, Object> mixParams = new HashMap<>();
        mixParams.put("comparisonType", fasIndexParam.getComparisonType());
        // Rewritten filters win whenever they are present; otherwise the caller's original maps
        // are passed through unchanged.
        mixParams.put("params", (fasIndexParam.getAfterProcessedInDimFilters() == null ? fasIndexParam.getInDimFilters() : fasIndexParam.getAfterProcessedInDimFilters()));
        mixParams.put("notIn", (fasIndexParam.getAfterProcessedNotInDimFilters() == null ? fasIndexParam.getNotInDimFilters() : fasIndexParam.getAfterProcessedNotInDimFilters()));
        logger.info("invoke FAFIndexCalculateService commitMix start, fasIndexId: {}, params: {}", fasIndexId, mixParams);
        try {
            Map<String, Object> result = FAFIndexServiceFactory.getCalculateService().commitMix(fasIndexId, null, mixParams);
            logger.info("invoke FAFIndexCalculateService commitMix end, fasIndexId: {}, result: {}", fasIndexId, result);
            // 获取接口返回的查询ID，调用Algo方法，返回CacheDataSet对象
            String cacheId = result.get("cacheId").toString();
            return Algo.getCacheDataSet(cacheId);
        } catch (Exception e) {
            String message = e.getMessage();
            message = String.format(ResManager.loadKDString("指标计算异常：%s", "FasindexHelper_0", "data-rsa-business", new Object[0]), message);
            // Any failure is rethrown as KDBizException with a localized "index calculation"
            // prefix and the original exception kept as the cause.
            throw new KDBizException(e, new ErrorCode("", message), message);
        }
    }

    /**
     * 查询前预处理
     * 1. fasIndexParam中的维度参数只维护有要求过滤条件的维度，但对指标的结果数据要求结果数据包含有“最终数”维度，
     *    代理业务指标中配置了具体的“最终数”维度类型，因而查询前查询出代理业务指标中配置的“最终数”维度，若维度维护算
     *    参数中没有，对结果缺省过滤“最终数”维度类型， EG: 维度配置参数中未维护凭证类型字段，指标查询接口查询凭证类型
     *    时“缺省”所有（包含“最终数”），因而这里缺省过滤凭证类型为“最终数”：代理业务指标中凭证类型的配置为“最终数”的
     *    ID；
     * 2. 只维护添加了要求维度过滤的，如参数中维度有folderid,currencyid,entryid3,没有维护accountbookid,bustypeid，维护
     *    了natureaccountid，即过滤时维度无值维度情况有accountbookid，bustypeid，因为查询指标返回结果要求包含“最终数”，
     *    因而要逐个缺省使用代理业务指标中维护的“最终数”维度字段
     */
    private static void beforeQueryProcess(Long agentIndexId, QueryFasIndexParam fasIndexParam) {
        // Skips all rewriting when there is no agent index (null or 0) or no parameter. Any
        // after-processed filters set by an earlier call stay as they were.
        if (agentIndexId == null || agentIndexId == 0L || fasIndexParam == null) {
            return;
        }
        Map<Long, String> dimTotalValueMap = queryAgentIndexDimTotalValue(agentIndexId);
        // An agent index that is missing, or that has no total values configured, leaves the
        // parameter untouched.
        if (dimTotalValueMap.isEmpty()) {
            return;
        }

        Map<Long, Object[]> afterProcessedInDimFilters = null;
        if (fasIndexParam.getInDimFilters() == null) {
            afterProcessedInDimFilters = Maps.newHashMapWithExpectedSize(dimTotalValueMap.size());
        } else {
            // Copies into new maps so the caller's original IN and NOT IN maps are not modified.
            // The copies are shallow, so the value arrays are shared.
            afterProcessedInDimFilters = new HashMap<>(fasIndexParam.getInDimFilters());
        }

        Map<Long, Object[]> afterProcessedNotInDimFilters = null;
        if (fasIndexParam.getNotInDimFilters() == null) {
            afterProcessedNotInDimFilters = Maps.newHashMapWithExpectedSize(dimTotalValueMap.size());
        } else {
            // The NOT IN copy is never changed below. It is still set, so both after-processed
            // fields are always filled together.
            afterProcessedNotInDimFilters = new HashMap<>(fasIndexParam.getNotInDimFilters());
        }
        logger.info("参数改写前, inDimFilters: {}, notInDimFilters: {}",
                SerializationUtils.toJsonString(afterProcessedInDimFilters), SerializationUtils.toJsonString(afterProcessedNotInDimFilters));

        for (Map.Entry<Long, String> totalValueEntry : dimTotalValueMap.entrySet()) {
            Long dimId = totalValueEntry.getKey();
            // A dimension the caller already filters keeps the caller's values; only unfiltered
            // dimensions get the total value as a single-element IN filter. For example, totals
            // {5:"T5", 7:"T7"} with caller IN {5:[a,b]} give {5:[a,b], 7:["T7"]}.
            if (afterProcessedInDimFilters.containsKey(dimId)) {
                continue;
            }

            afterProcessedInDimFilters.put(dimId, new Object[]{totalValueEntry.getValue()});
        }
        logger.info("参数改写后, inDimFilters: {}, notInDimFilters: {}",
                SerializationUtils.toJsonString(afterProcessedInDimFilters), SerializationUtils.toJsonString(afterProcessedNotInDimFilters));

        // Written back onto the caller's parameter object; the original inDimFilters and
        // notInDimFilters fields stay unchanged.
        fasIndexParam.setAfterProcessedInDimFilters(afterProcessedInDimFilters);
        fasIndexParam.setAfterProcessedNotInDimFilters(afterProcessedNotInDimFilters);
    }

    /**
     * 代理业务指标中配置的特殊维度的汇总维度“最终数”
     */
    private static Map<Long, String> queryAgentIndexDimTotalValue(Long agentIndexId) {
        // Loads only the dimension-entry fields needed, from cache. A missing agent index yields
        // an empty map, which makes the caller skip rewriting.
        DynamicObject agentIndexDy = BusinessDataServiceHelper.loadSingleFromCache(agentIndexId,
                RSAEntityConstants.ENTITY_FAF_AGENTINDEX,
                "dimentry.dimension,dimentry.dimtotalvalue");
        if (agentIndexDy == null) {
            return new HashMap<>();
        }
        DynamicObjectCollection dimensionEntryCol = agentIndexDy.getDynamicObjectCollection("dimentry");
        Map<Long, String> dimTotalValueMap = Maps.newHashMapWithExpectedSize(dimensionEntryCol.size());
        for (DynamicObject dimensionEntry : dimensionEntryCol) {
            String dimTotalValue = dimensionEntry.getString("dimtotalvalue");
            // Entries with an empty total value are skipped, so those dimensions get no default
            // filter. If a dimension is listed twice, the last entry's value wins.
            if (StringUtils.isNotEmpty(dimTotalValue)) {
                // dimension_id reads the ID of the base-data reference selected as
                // dimentry.dimension.
                Long dimId = dimensionEntry.getLong("dimension_id");
                dimTotalValueMap.put(dimId, dimTotalValue);
            }
        }
        return dimTotalValueMap;
    }
}
