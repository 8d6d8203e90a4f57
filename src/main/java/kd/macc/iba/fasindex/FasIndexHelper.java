/*
 * Runs a financial data center index query and hands back its result set. When an agent index ID
 * is given, its dimension statistic values are first folded into the dimension filters. The
 * rewritten maps are stored on the param object. The comparison type and the in and not-in filters
 * then go to the calculate service's commitMix call. The cached data set named by the returned
 * cacheId is loaded as the result. The rewritten maps stay on the param, so a later query with the
 * same object still uses them, even without an agent index. Any failure of the service call or of
 * reading its result is rethrown as a KDBizException.
 */
package kd.macc.iba.fasindex;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.faf.fas.service.factory.FAFIndexServiceFactory;
import kd.macc.iba.model.agent.AIDimension;
import kd.macc.iba.model.agent.AgentIndex;

/**
 * 财务数据中心帮助类
 */
public class FasIndexHelper {

    private static final Log logger = LogFactory.getLog(FasIndexHelper.class);

    /**
     * Name given to the Algo instance that turns the cached result into a plain DataSet.
     */
    private static final String ALGO = FasIndexHelper.class.getName();


    private FasIndexHelper() {
    }


    /**
     * 查询财务数据中心的数据
     *
     * @param param 查询参数
     * @return 数据
     */
    public static DataSet queryFasIndexData(QueryFasIndexParam param) {
        // A null agent index ID makes beforeQueryProcess return at once, so only the caller's own
        // filters, or rewrites already stored on the param, are used.
        return queryFasIndexData(null, param);
    }


    /**
     * 查询财务数据中心的数据
     *
     * @param agentIndexId 代理指标ID
     * @param param        查询参数
     * @return 数据
     */
    public static DataSet queryFasIndexData(Long agentIndexId, QueryFasIndexParam param) {
        CachedDataSet cachedDataSet = queryFasIndexCachedDataSet(agentIndexId, param);
        return cachedDataSet.toDataSet(Algo.create(ALGO), true);
    }


    /**
     * 查询财务数据中心的数据，返回缓存数据集
     *
     * @param param 查询参数
     * @return 数据
     */
    public static CachedDataSet queryFasIndexCachedDataSet(QueryFasIndexParam param) {
        return queryFasIndexCachedDataSet(null, param);
    }


    /**
     * 查询财务数据中心的数据，返回缓存数据集
     *
     * @param agentIndexId 代理指标ID
     * @param param        查询参数
     * @return 数据
     */
    public static CachedDataSet queryFasIndexCachedDataSet(Long agentIndexId, QueryFasIndexParam param) {
        // Must run before the filters are read below, since it is what fills the after-processed
        // maps. A null param passes this step but then throws at getFasIndexId, outside the try
        // block.
        beforeQueryProcess(agentIndexId, param);

        Long fasIndexId = param.getFasIndexId();
        Map<String, Object> mixParams = new HashMap<>();
        mixParams.put("comparisonType", param.getComparisonType());
        // A non-null after-processed map means a rewrite happened and replaces the original
        // filters, and null means the original map, possibly null itself, is sent.
        mixParams.put("params", param.getAfterProcessedInDimFilters() == null ? param.getInDimFilters() : param.getAfterProcessedInDimFilters());
        mixParams.put("notIn", param.getAfterProcessedNotInDimFilters() == null ? param.getNotInDimFilters() : param.getAfterProcessedNotInDimFilters());

        logger.info("invoke FAFIndexCalculateService commitMix start, fasIndexId: {}, params: {}", fasIndexId, SerializationUtils.toJsonString(mixParams));

        try {
            Map<String, Object> result = FAFIndexServiceFactory.getCalculateService().commitMix(fasIndexId, null, mixParams);

            logger.info("invoke FAFIndexCalculateService commitMix end, fasIndexId: {}, result: {}", fasIndexId, result);

            // The service result must hold a cacheId. If it is missing, the resulting exception is
            // caught below and rethrown as the index calculation error.
            String cacheId = result.get("cacheId").toString();
            return Algo.getCacheDataSet(cacheId);
        } catch (Exception e) {
            String message = e.getMessage();

            // 指标计算异常
            message = String.format("%s%s", ResManager.loadKDString("指标计算异常。", "FasIndexHelper_0", "macc-iba-common"), message);

            // The caught exception is kept as the cause, and the same localized text is used for
            // the error code and the message argument.
            throw new KDBizException(e, new ErrorCode("", message), new Object[]{message});
        }
    }


    /**
     * 代理指标关联的维度中，“指标维度统计取值”不为空的维度，其统计取值也作为过滤条件
     */
    private static void beforeQueryProcess(Long agentIndexId, QueryFasIndexParam param) {
        // No agent index, a zero ID or a null param leaves the param untouched, including any
        // after-processed maps set by an earlier call.
        if (agentIndexId == null || agentIndexId == 0L || param == null) {
            return;
        }

        AgentIndex agentIndex = new AgentIndex(agentIndexId);
        // 统计取值不为空的维度
        Map<Long, AIDimension> dimTotalValueNotEmptyDimensionMap = agentIndex.getTotalValueNotEmptyDims();
        // When no dimension has a statistic value, the method also returns before setting the
        // after-processed maps.
        if (dimTotalValueNotEmptyDimensionMap.isEmpty()) {
            return;
        }

        Map<Long, Object[]> afterProcessedInDimFilters = null;
        if (param.getInDimFilters() == null) {
            afterProcessedInDimFilters = Maps.newHashMapWithExpectedSize(dimTotalValueNotEmptyDimensionMap.size());
        } else {
            // Copies the caller's map, so the original filters are never modified. The copied map
            // still holds the same value arrays.
            afterProcessedInDimFilters = new HashMap<>(param.getInDimFilters());
        }

        Map<Long, Object[]> afterProcessedNotInDimFilters = null;
        if (param.getNotInDimFilters() == null) {
            afterProcessedNotInDimFilters = Maps.newHashMapWithExpectedSize(dimTotalValueNotEmptyDimensionMap.size());
        } else {
            afterProcessedNotInDimFilters = new HashMap<>(param.getNotInDimFilters());
        }

        logger.info("参数改写前, inDimFilters: {}, notInDimFilters: {}", SerializationUtils.toJsonString(afterProcessedInDimFilters), SerializationUtils.toJsonString(afterProcessedNotInDimFilters));

        // 未指定包含过滤的维度以统计取值作为包含过滤；包含过滤为空的维度把统计取值加入不包含过滤
        for (Map.Entry<Long, AIDimension> totalValueEntry : dimTotalValueNotEmptyDimensionMap.entrySet()) {
            Long dimId = totalValueEntry.getKey();

            // Only a key present in the in-filters counts as specified; an absent key makes the
            // statistic value the inclusion filter.
            if (afterProcessedInDimFilters.containsKey(dimId)) {
                Object[] inDimValues = afterProcessedInDimFilters.get(dimId);
                if (inDimValues != null && inDimValues.length != 0) {
                    // 已有包含取值的维度保持不变
                } else {
                    // 指标维度统计取值作为要过滤的数据放到不包含过滤项中
                    Object[] notInDimValues = afterProcessedNotInDimFilters.get(dimId);
                    if (notInDimValues != null && notInDimValues.length != 0) {
                        notInDimValues = ArrayUtils.add(notInDimValues, totalValueEntry.getValue().getDimTotalValue());
                    } else {
                        notInDimValues = new Object[]{totalValueEntry.getValue().getDimTotalValue()};
                    }
                    afterProcessedNotInDimFilters.put(dimId, notInDimValues);
                }
            } else {
                // Absent dimensions get a fresh one-element array holding only the statistic
                // value.
                afterProcessedInDimFilters.put(dimId, new Object[]{totalValueEntry.getValue().getDimTotalValue()});
            }
        }

        logger.info("参数改写后, inDimFilters: {}, notInDimFilters: {}", SerializationUtils.toJsonString(afterProcessedInDimFilters), SerializationUtils.toJsonString(afterProcessedNotInDimFilters));

        // Only the after-processed fields are written; the caller's original in and not-in maps
        // keep their values.
        param.setAfterProcessedInDimFilters(afterProcessedInDimFilters);
        param.setAfterProcessedNotInDimFilters(afterProcessedNotInDimFilters);
    }
}
