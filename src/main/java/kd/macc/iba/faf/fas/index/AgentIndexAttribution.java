/*
 * Runs a dimension root-cause analysis that explains the change of a financial index between a
 * current value and a base value, which is either the year or month comparison period or a budget
 * index. The constructor validates the parameters, builds the dimension filters and creates one
 * DimensionAttributionData per analysis dimension. analysisRootCause first calls checkIfAnalysis,
 * which loads index rows from the calculation service cache and passes each row's current and base
 * values to every dimension. Then dimensionAnalysis runs AttributionAlgorithm per dimension, and
 * calculateDimensionInfluence rolls the value-level results up per dimension. All steps share
 * attributionDataMap, so they must run in that order.
 */
package kd.macc.iba.faf.fas.index;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.faf.algorithm.attribution.AttributionAlgorithm;
import kd.macc.iba.faf.algorithm.attribution.DetailResult;
import kd.macc.iba.faf.enums.AttributionResultCode;
import kd.macc.iba.faf.enums.AttributionTypeEnum;
import kd.macc.iba.faf.fas.enums.FAFComparisonEnum;
import kd.macc.iba.faf.fas.model.AgentIndexAttributionParam;
import kd.macc.iba.faf.fas.model.AgentIndexAttributionResult;
import kd.macc.iba.faf.fas.model.AttributionDimValue;
import kd.macc.iba.faf.fas.model.AttributionDimension;
import kd.macc.iba.faf.fas.model.DimensionAttributionData;
import kd.macc.iba.faf.fas.model.DimensionDetailResult;
import kd.macc.iba.faf.fas.model.DimensionInfluence;
import kd.macc.iba.faf.fas.service.factory.FAFIndexServiceFactory;
import kd.macc.iba.faf.util.NumberUtils;

public class AgentIndexAttribution {

    private static final Log logger = LogFactory.getLog(AgentIndexAttribution.class);
    /**
     * Used as the Algo context key when a cached data set is turned into a DataSet.
     */
    private static final String ALGO_KEY = AgentIndexAttribution.class.getName();

    private AgentIndexAttributionParam param;
    /**
     * Maps dimension id to its allowed values, filled once in init and copied into every index
     * query.
     */
    private Map<Long, Object[]> dimFilters;

    /**
     * Keyed by the analysis-dimension map key, and filled only by processIndexData or
     * processBudgetData.
     */
    private final Map<String, DimensionAttributionData> attributionDataMap = new HashMap<>();

    public AgentIndexAttribution(AgentIndexAttributionParam param) {
        this.param = param;
        init();
    }

    /**
     * A KDBizException, including the null-param case and anything thrown by valid(), is rethrown
     * unchanged so its message reaches the caller. Any other exception is logged and replaced by a
     * generic localized configuration error.
     */
    private void init() {
        try {
            if (param == null) {
                throw new KDBizException("AgentIndexAttributionParam must not be null");
            }
            param.valid();
            dimFilters = buildDimFilters();
            for (Map.Entry<String, AttributionDimension> entry : param.getAnalysisDims().entrySet()) {
                String dimNumber = entry.getKey();
                AttributionDimension dimension = entry.getValue();
                // The map key is the entry key, while the stored number comes from the
                // AttributionDimension. Rows are later read by the stored number, so that number
                // must be a column of the queried data set.
                attributionDataMap.put(dimNumber, new DimensionAttributionData(dimension.getDimId(), entry.getValue().getDimNumber()));
            }
        } catch (KDBizException ex) {
            logger.info("构建助手指标归因分析配置错误", ex);
            throw ex;
        } catch (Exception ex) {
            logger.info("构建助手指标归因分析配置错误", ex);
            throw new KDBizException(ResManager.loadKDString("构建助手指标归因分析配置错误。", "AgentIndexAttribution_0", "macc-faf-business", new Object[0]));
        }
    }

    /**
     * Returns the early result from checkIfAnalysis when data is missing, otherwise the sorted
     * dimension influences plus all value-level details and the overall totals.
     */
    public AgentIndexAttributionResult analysisRootCause() {
        AgentIndexAttributionResult attributionResult = checkIfAnalysis();
        if (attributionResult != null) {
            return attributionResult;
        }
        List<DimensionDetailResult> totalDetailInfluences = dimensionAnalysis();
        List<DimensionInfluence> dimensionInfluences = calculateDimensionInfluence(totalDetailInfluences);
        // 按贡献度降序排，贡献度一样按偏差度降序排
        dimensionInfluences.sort((a, b) -> {
            // For example, influences 0.3 and 0.3 tie here, so the dimension with the larger
            // surprise is listed first.
            int result = Float.compare(b.getInfluence(), a.getInfluence());
            if (result == 0) {
                return Float.compare(b.getSurprise(), a.getSurprise());
            }
            return result;
        });
        attributionResult = new AgentIndexAttributionResult(dimensionInfluences, totalDetailInfluences);
        // 构建总的基期和当期指标值
        Iterator<DimensionAttributionData> iterator = this.attributionDataMap.values().iterator();
        if (iterator.hasNext()) {
            DimensionAttributionData dimensionAttributionData = iterator.next();
            Collection<BigDecimal[]> indexValues = dimensionAttributionData.getDimValueMap().values();
            BigDecimal totalBaseValue = BigDecimal.ZERO, totalCurrentValue = BigDecimal.ZERO;
            for (BigDecimal[] indexValue : indexValues) {
                // Index 0 holds the base value and index 1 the current value, the same layout
                // dimensionAnalysis feeds to the algorithm.
                totalBaseValue = NumberUtils.sum(totalBaseValue, indexValue[0]);
                totalCurrentValue = NumberUtils.sum(totalCurrentValue, indexValue[1]);
            }
            attributionResult.setBaseIndexValue(totalBaseValue);
            attributionResult.setCurrentIndexValue(totalCurrentValue);
        }
        return attributionResult;
    }

    /**
     * Returns null only when the code is SUCCESS. For an attribution type other than YEAR, MONTH
     * or BUDGET, resultCode stays null, so a result with a null code and an empty message is
     * returned.
     */
    private AgentIndexAttributionResult checkIfAnalysis() {
        AttributionResultCode resultCode = null;
        String resultMsg = "";
        if (AttributionTypeEnum.YEAR == param.getAttributionType() || AttributionTypeEnum.MONTH == param.getAttributionType()) {
            resultCode = processIndexData();
            // A missing current period is checked after this, so its message replaces the contrast
            // message when both apply.
            if (AttributionResultCode.EMPTY_CONTRAST_DATA == resultCode) {
                resultMsg = ResManager.loadKDString("缺少指标对比期数据，无法完成维度归因分析。", "AgentIndexAttribution_1", "macc-faf-business", new Object[0]);
            }
        } else if (AttributionTypeEnum.BUDGET == param.getAttributionType()) {
            resultCode = processBudgetData();
            if (AttributionResultCode.EMPTY_CONTRAST_DATA == resultCode) {
                resultMsg = ResManager.loadKDString("缺少指标预算数据，无法完成预实对比维度归因分析。", "AgentIndexAttribution_2", "macc-faf-business", new Object[0]);
            }
        }
        if (AttributionResultCode.EMPTY_ACTUAL_DATA == resultCode) {
            resultMsg = ResManager.loadKDString("缺少指标当期数据，无法完成维度归因分析。", "AgentIndexAttribution_3", "macc-faf-business", new Object[0]);
        }
        if (AttributionResultCode.SUCCESS != resultCode) {
            return new AgentIndexAttributionResult(resultCode, resultMsg);
        }
        return null;
    }

    private List<DimensionDetailResult> dimensionAnalysis() {
        List<DimensionDetailResult> totalDetailInfluences = new ArrayList<>(); // 所有维度的所有维度值的贡献度集合
        // One algorithm instance serves every dimension, and it is reused at the end to compute
        // proportional contributions over all dimensions' results together.
        AttributionAlgorithm attributionAlgorithm = new AttributionAlgorithm(0.01F);
        for (DimensionAttributionData dimensionAttributionData : this.attributionDataMap.values()) {
            // 一个维度，多个维度值指标
            Map<Object, BigDecimal[]> dimValueIndex = dimensionAttributionData.getDimValueMap();
            // This list fixes the row order of indexValues, and that order is what lets the
            // algorithm's result index map back to a dimension value below.
            List<Object> dimValueList = new ArrayList<>(dimValueIndex.keySet());
            // 构建指标值数据
            float[][] indexValues = new float[dimValueList.size()][2];
            for (int i = 0; i < dimValueList.size(); i++) {
                Object dimValue = dimValueList.get(i);
                BigDecimal[] indexValue = dimValueIndex.get(dimValue);
                // BigDecimal values are narrowed to float here, so very large or very precise
                // amounts lose precision before the algorithm sees them.
                float baseValue = indexValue[0].floatValue();
                float currentValue = indexValue[1].floatValue();
                indexValues[i][0] = baseValue;
                indexValues[i][1] = currentValue;
            }
            List<DetailResult> attributionResults = attributionAlgorithm.analysisRootCause(indexValues);
            List<DimensionDetailResult> detailInfluences = attributionResults.stream().map(DimensionDetailResult::new).collect(Collectors.toList());
            // 填充维度、维度值数据
            for (DimensionDetailResult detailInfluence : detailInfluences) {
                detailInfluence.setDimId(dimensionAttributionData.getDimId());
                detailInfluence.setDimNumber(dimensionAttributionData.getDimNumber());
                // getIndex is the row position in indexValues, which equals the position in
                // dimValueList.
                detailInfluence.setDimValue(dimValueList.get(detailInfluence.getIndex()));
            }
            // 保存到集合中
            totalDetailInfluences.addAll(detailInfluences);
        }
        // 计算比例贡献度，按比例贡献度降序排
        attributionAlgorithm.calculateDetailInfluence(totalDetailInfluences);
        // Sorting follows calculateDetailInfluence so the order reflects the proportional
        // contributions computed across all dimensions.
        totalDetailInfluences.sort((a, b) -> Float.compare(b.getInfluence(), a.getInfluence()));
        return totalDetailInfluences;
    }

    private List<DimensionInfluence> calculateDimensionInfluence(List<DimensionDetailResult> totalDetailInfluences) {
        // groupingBy yields a HashMap with no defined order, so the only meaningful order is the
        // sort in analysisRootCause.
        Map<String, List<DimensionDetailResult>> dimensionInfluenceMap = totalDetailInfluences.stream().collect(Collectors.groupingBy(DimensionDetailResult::getDimNumber));
        List<DimensionInfluence> dimensionInfluences = new ArrayList<>(dimensionInfluenceMap.size());
        for (Map.Entry<String, List<DimensionDetailResult>> entry : dimensionInfluenceMap.entrySet()) {
            String dimNumber = entry.getKey();
            DimensionInfluence dimensionInfluence = new DimensionInfluence();
            dimensionInfluence.setDimNumber(dimNumber);
            float influenceSum = 0.0F, surpriseSum = 0.0F;
            List<DimensionDetailResult> detailInfluences = entry.getValue();
            for (DimensionDetailResult detailInfluence : detailInfluences) {
                // 正的维度值贡献度之和，就是维度的贡献度
                if (detailInfluence.getInfluence() > 0.0f) {
                    influenceSum += detailInfluence.getInfluence();
                }
                // 维度值偏差度之和，就是维度的偏差度
                surpriseSum += detailInfluence.getSurprise();
            }
            dimensionInfluence.setInfluence(influenceSum);
            dimensionInfluence.setSurprise(surpriseSum);
            dimensionInfluences.add(dimensionInfluence);
        }
        return dimensionInfluences;
    }

    /**
     * 处理同比或环比的对比数据
     */
    private AttributionResultCode processIndexData() {
        // 对比的指标编码
        String currentFieldNumber = FAFComparisonEnum.C_00.getFieldName(),
                baseFieldNumber = "";
        // 对比期指标名称
        if (AttributionTypeEnum.YEAR == param.getAttributionType()) {
            // The base column must match the comparison code requested in queryFasIndexData, which
            // is C_05 for YEAR and C_06 for MONTH.
            baseFieldNumber = FAFComparisonEnum.C_05.getFieldName();
        } else if (AttributionTypeEnum.MONTH == param.getAttributionType()) {
            baseFieldNumber = FAFComparisonEnum.C_06.getFieldName();
        }
        // 是否含有当期数据和对比期数据
        boolean hadCurrentData = false, hadBaseData = false;
        // One query returns both the current and base columns. The index primary key must be a
        // Long or the cast fails.
        try (DataSet dataset = queryFasIndexData((Long) param.getFasIndex().getPkValue(), param.getAttributionType())) {
            for (Row row : dataset) {
                BigDecimal currentValue = row.getBigDecimal(currentFieldNumber), baseValue = row.getBigDecimal(baseFieldNumber);
                // Each flag turns true on the first non-null value and never goes back, so a
                // single row with data is enough.
                if (!hadCurrentData && currentValue != null) {
                    hadCurrentData = true;
                }
                if (!hadBaseData && baseValue != null) {
                    hadBaseData = true;
                }
                for (DimensionAttributionData dimensionAttributionData : this.attributionDataMap.values()) {
                    String dimNumber = dimensionAttributionData.getDimNumber();
                    // The column is looked up by the dimension number, so a row contributes to
                    // every analysis dimension under its own value for that dimension.
                    Object dimValue = row.get(dimNumber);
                    dimensionAttributionData.addActualValue(dimValue, currentValue);
                    dimensionAttributionData.addContrastValue(dimValue, baseValue);
                }
            }
        }
        // Current data is checked first, so when both are missing EMPTY_ACTUAL_DATA is reported.
        if (!hadCurrentData) {
            return AttributionResultCode.EMPTY_ACTUAL_DATA;
        }
        if (!hadBaseData) {
            return AttributionResultCode.EMPTY_CONTRAST_DATA;
        }
        return AttributionResultCode.SUCCESS;
    }

    /**
     * 处理预算数据
     */
    private AttributionResultCode processBudgetData() {
        // 对比的指标编码
        String currentFieldNumber = FAFComparisonEnum.C_00.getFieldName();
        // 是否含有当期数据和对比期数据
        boolean hadCurrentData = false, hadBaseData = false;
        // A null type makes queryFasIndexData request only the current comparison code, for the
        // actual index and later for the budget index.
        try (DataSet dataset = queryFasIndexData((Long) param.getFasIndex().getPkValue(), null)) {
            for (Row row : dataset) {
                BigDecimal currentValue = row.getBigDecimal(currentFieldNumber);
                if (!hadCurrentData && currentValue != null) {
                    hadCurrentData = true;
                }
                for (DimensionAttributionData dimensionAttributionData : this.attributionDataMap.values()) {
                    String dimNumber = dimensionAttributionData.getDimNumber();
                    Object dimValue = row.get(dimNumber);
                    dimensionAttributionData.addActualValue(dimValue, currentValue);
                }
            }
        }
        // The budget index is queried only after actual data was found.
        if (!hadCurrentData) {
            return AttributionResultCode.EMPTY_ACTUAL_DATA;
        }
        try (DataSet dataset = queryFasIndexData((Long) param.getBudgetFasIndex().getPkValue(), null)) {
            for (Row row : dataset) {
                // The budget index's current-period column serves as the contrast value.
                BigDecimal baseValue = row.getBigDecimal(currentFieldNumber);
                if (!hadBaseData && baseValue != null) {
                    hadBaseData = true;
                }
                for (DimensionAttributionData dimensionAttributionData : this.attributionDataMap.values()) {
                    String dimNumber = dimensionAttributionData.getDimNumber();
                    Object dimValue = row.get(dimNumber);
                    dimensionAttributionData.addContrastValue(dimValue, baseValue);
                }
            }
        }
        if (!hadBaseData) {
            return AttributionResultCode.EMPTY_CONTRAST_DATA;
        }
        return AttributionResultCode.SUCCESS;
    }

    /**
     * 查询指标计算缓存数据。
     */
    private DataSet queryFasIndexData(Long fasIndexId, AttributionTypeEnum attributionType) {
        // 构造重算的混合参数
        Map<String, Object> mixParams = new HashMap<>();
        // The map itself is copied, but the Object[] value arrays are shared with dimFilters.
        mixParams.put("params", new HashMap<>(this.dimFilters));
        // 对比指标编码，取当期数据，同比或环比时还要带上对比期数据
        if (AttributionTypeEnum.YEAR == attributionType) {
            mixParams.put("comparisonType", String.join(",", FAFComparisonEnum.C_00.getCode(), FAFComparisonEnum.C_05.getCode()));
        } else if (AttributionTypeEnum.MONTH == attributionType) {
            mixParams.put("comparisonType", String.join(",", FAFComparisonEnum.C_00.getCode(), FAFComparisonEnum.C_06.getCode()));
        } else { // 其他情况取当期数据
            mixParams.put("comparisonType", FAFComparisonEnum.C_00.getCode());
        }
        // The commit returns a cacheId naming the computed Algo cache set, which is read back as a
        // DataSet.
        Map<String, Object> commit = FAFIndexServiceFactory.getCalculateService().commitMix(fasIndexId, null, mixParams);
        String cacheId = (String) commit.get("cacheId");
        // Callers own the returned DataSet and close it through try-with-resources.
        return Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(ALGO_KEY), true);
    }

    /**
     * 构造需要过滤的维度值数据
     */
    private Map<Long, Object[]> buildDimFilters() {
        // Capacity is twice the entry count so the map need not grow under the default load
        // factor. For example, 3 analysis dimensions and 2 filter dimensions give a capacity of
        // 10.
        int mapSize = (this.param.getAnalysisDims().size() + param.getDimFilterValues().size()) * 2;
        Map<Long, Object[]> dimFilters = new HashMap<>(mapSize);
        // 分析的维度不过滤值
        for (AttributionDimension dimension : this.param.getAnalysisDims().values()) {
            dimFilters.put(dimension.getDimId(), new Object[0]);
        }
        // 过滤的维度值数据
        for (AttributionDimValue dimValue : param.getDimFilterValues().values()) {
            // Filter values are put last, so a dimension id that is also an analysis dimension
            // ends up restricted to the filter value.
            dimFilters.put(dimValue.getDimId(), new Object[]{dimValue.getDimValue()});
        }
        return dimFilters;
    }
}
