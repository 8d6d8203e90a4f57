/*
 * Builds the detail and source views of a composed index, for display and for Excel export. The
 * detail path first turns the request into per-dimension filters. Org and period are pinned to the
 * request; other dimensions take an inner filter, manual mode or the dimension's total value. It
 * then fetches a cached dataset through FasIndexHelper and maps each row onto a column list made
 * of the agent index's dimensions plus one measure column, resolving name columns through a lookup
 * cache that lasts one call. The source path asks ModelDataService for summary data of the index's
 * model and copies its columns and rows. Query methods cap rows at 100, while download methods
 * read every row and return the file path from ExcelHelper.
 */
package kd.macc.iba.compose.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.compose.service.dto.ExcelColumn;
import kd.macc.iba.compose.service.dto.IndexDetailColumn;
import kd.macc.iba.compose.service.dto.IndexSourceColumn;
import kd.macc.iba.compose.service.dto.QueryIndexDetailParam;
import kd.macc.iba.compose.service.dto.QueryIndexDetailResult;
import kd.macc.iba.compose.service.dto.QueryIndexSourceParam;
import kd.macc.iba.compose.service.dto.QueryIndexSourceResult;
import kd.macc.iba.diagnosis.enums.ChartUnitEnum;
import kd.macc.iba.diagnosis.enums.UnitCategoryEnum;
import kd.macc.iba.faf.enums.DimensionNecessityEnum;
import kd.macc.iba.enums.FasIndexComparisonEnum;
import kd.macc.iba.faf.dataquery.dto.DataQueryParam;
import kd.macc.iba.faf.dataquery.dto.DataQueryResult;
import kd.macc.iba.faf.dataquery.service.ModelDataService;
import kd.macc.iba.fasindex.FasIndexHelper;
import kd.macc.iba.fasindex.QueryFasIndexParam;
import kd.macc.iba.helper.ExcelHelper;
import kd.macc.iba.helper.SystemParamHelper;
import kd.macc.iba.model.agent.AIDimension;
import kd.macc.iba.model.agent.AgentIndex;
import kd.macc.iba.model.anasystem.Dimension;
import kd.macc.iba.model.index.FasIndex;

/**
 * 构成指数数据服务
 */
public class ComposeIndexDataService {

    private static final Log logger = LogFactory.getLog(ComposeIndexDataService.class);

    /**
     * Name given to Algo.create when the cached detail data is turned into a DataSet for download.
     */
    private static final String ALGO = ComposeIndexDataService.class.getName();


    /**
     * 系统设置参数：指标显示精度
     */
    private final int INDEX_DISPLAY_PRECISION = SystemParamHelper.getIndexDisplayPrecision();

    /**
     * 查询指标明细
     *
     * @param param 参数（构成指标查询、列表数据查询）
     * @return 查询结果
     */
    public QueryIndexDetailResult queryIndexDetail(QueryIndexDetailParam param) {

        // The parameter is logged as JSON before validation, so requests that fail the checks are
        // still recorded.
        logger.info("queryIndexDetail param: {}", SerializationUtils.toJsonString(param));

        param.validate();

        QueryIndexDetailResult result = new QueryIndexDetailResult();

        // 查询参照指数
        CachedDataSet cachedIndexData = queryIndexCachedDataSet(param);

        // 查询所有非组织、非期间的其他维度
        Map<String, AIDimension> otherDims = param.getAgentIndex().getOtherAIDims();

        // 指标列表
        List<IndexDetailColumn> indexDetailColumns = buildIndexDetailColumns(param.getAgentIndex(), false);
        // 加上度量列
        indexDetailColumns.add(buildIndexDetailMeasureColumn(param.getAgentIndex(), param.getFasIndex()));

        // Resolved once per request and applied to every measure cell in processIndexDetailRow.
        ChartUnitEnum chartUnitEnum = param.getAgentIndex().getChartUnit(param.getFasIndexId());

        // Only the first 100 rows become arrays, while the total count still reports every row of
        // the cached set; with 250 rows the result holds 100 arrays and a total of 250.
        int maxDataCount = 100;
        List<Object[]> indexDatas = new ArrayList<>(maxDataCount);
        // Reads from offset 0 at most maxDataCount rows of the cached data.
        Iterator<Row> iterator = cachedIndexData.iterator(0, maxDataCount);
        // 缓存维度值对应名称
        Map<String, String> dimValueNameCache = new HashMap<>();
        // The name cache lives only for this call, so each distinct pair of dimension id and value
        // costs at most one lookup across the page.
        while (iterator.hasNext()) {
            Row row = iterator.next();
            // otherDims is enough in this mode because the only dotted name columns here come from
            // non-org, non-period dimensions; the org and period columns carry raw values.
            Object[] dataArray = processIndexDetailRow(row, indexDetailColumns, otherDims, dimValueNameCache, chartUnitEnum);
            indexDatas.add(dataArray);
        }

        result.setTotalCount(cachedIndexData.getRowCount());
        result.setIndexDetailColumns(indexDetailColumns);
        result.setIndexDatas(indexDatas);
        return result;
    }

    /**
     * 下载指标明细
     */
    public String downloadIndexDetail(QueryIndexDetailParam param) {

        logger.info("downloadIndexDetail param: {}", SerializationUtils.toJsonString(param));

        param.validate();

        // In download mode the org and period columns become dotted name columns too, so the row
        // mapping below needs every dimension, not only the other ones.
        AgentIndex agentIndex = param.getAgentIndex();

        // 查询所有维度
        Map<String, AIDimension> allDims = agentIndex.getAllAIDims();

        // 指标列表
        List<IndexDetailColumn> indexDetailColumns = buildIndexDetailColumns(param.getAgentIndex(), true);
        // 过滤掉Id列
        indexDetailColumns = indexDetailColumns.stream().filter(indexDetailColumn -> !indexDetailColumn.isIdColumn()).collect(Collectors.toList());
        // 加上度量列
        indexDetailColumns.add(buildIndexDetailMeasureColumn(param.getAgentIndex(), param.getFasIndex()));

        // Excel列
        List<ExcelColumn> excelColumns = indexDetailColumns.stream().map(ExcelColumn::new).collect(Collectors.toList());
        // Same chart unit as the on-screen path, so exported measure cells are formatted the way
        // the page shows them.
        ChartUnitEnum chartUnitEnum = param.getAgentIndex().getChartUnit(param.getFasIndexId());

        // 查询参照指数
        CachedDataSet cachedIndexData = queryIndexCachedDataSet(param);

        // 数据
        List<Object[]> indexDatas = new ArrayList<>(cachedIndexData.getRowCount());

        // 缓存维度值对应名称
        Map<String, String> dimValueNameCache = new HashMap<>();

        // 构建最终的DataSet
        try (DataSet dataSet = cachedIndexData.toDataSet(Algo.create(ALGO), true);) {
            // The DataSet is closed by try-with-resources after one full pass; unlike
            // queryIndexDetail, no row limit applies.
            for (Row row : dataSet) {
                // Headers and cells come from the same filtered column list, so header i always
                // matches cell i of each exported row.
                Object[] dataArray = processIndexDetailRow(row, indexDetailColumns, allDims, dimValueNameCache, chartUnitEnum);
                indexDatas.add(dataArray);
            }
        }

        // 输出Excel文件
        String filePath = ExcelHelper.createExcel(excelColumns, indexDatas,
                ResManager.loadKDString("维度构成明细", "ComposeIndexDataService_0", "macc-iba-business"));
        return filePath;

    }

    /**
     * 查询指标来源
     *
     * @param param 参数（明细数据查询）
     * @return 查询结果
     */
    public QueryIndexSourceResult queryIndexSource(QueryIndexSourceParam param) {

        logger.info("queryIndexSource param: {}", SerializationUtils.toJsonString(param));

        param.validate();

        FasIndex fasIndex = param.getFasIndex();
        Long anaModelId = fasIndex.getModelId();
        // 数据模型查询参数
        DataQueryParam queryParam = new DataQueryParam();
        queryParam.setFasIndexId(param.getFasIndexId());
        queryParam.setModelId(anaModelId);
        // Limits the on-screen source list to 100 rows; downloadIndexSource passes -1 instead.
        queryParam.setTop(100);
        queryParam.setDimFilters(param.getDimFilters());
        // 获取模型的组织和期间维度；使用时排除
        List<String> excludeDimNums = queryModelOrgPeriodDimNums(anaModelId);
        // When the model has org or period dimensions their numbers are joined into one
        // comma-separated value; an empty list leaves the exclusion unset. downloadIndexSource
        // sets the same exclusion.
        if (!excludeDimNums.isEmpty()) {
            queryParam.setExcludeDimNums(String.join(",", excludeDimNums));
        }
        // Measure numbers are passed only when the index has an aggregate measure object.
        if (fasIndex.getAggMeasureDy() != null) {
            queryParam.setMeasureNumbers(fasIndex.getAggMeasureDy().getString("number"));
        }
        DataQueryResult queryResult = querySummaryData(queryParam);
        // A result code other than "0" surfaces here as a business exception.
        return parseIndexSourceResult(queryResult);
    }

    /**
     * 获取模型的组织和期间维度
     *
     * @param anaModelId 数据模型ID
     * @return 维度编码列表
     */
    private List<String> queryModelOrgPeriodDimNums(Long anaModelId) {

        List<String> dimNums = new ArrayList<>(2);

        // Selects the model by id and only those dimension entries whose necessity is ORG or
        // PERIOD.
        QFilter idQFilter = new QFilter("id", "=", anaModelId);
        QFilter necessityQFilter = new QFilter("dimension_entry.necessity_dim", "in",
                Arrays.asList(DimensionNecessityEnum.ORG.getCode(), DimensionNecessityEnum.PERIOD.getCode()));

        // One row comes back per matching entry, and its value is read under the same entry-path
        // field name.
        DynamicObjectCollection dimEntryCol = QueryServiceHelper.query("iba_analysismodel", "dimension_entry.dimension.number",
                new QFilter[]{idQFilter, necessityQFilter});

        for (DynamicObject dimEntryDy : dimEntryCol) {
            dimNums.add(dimEntryDy.getString("dimension_entry.dimension.number"));
        }
        return dimNums;
    }

    /**
     * 下载指标来源
     *
     * @param param 参数
     * @return Excel文件
     */
    public String downloadIndexSource(QueryIndexSourceParam param) {
        logger.info("downloadIndexSource param: {}", SerializationUtils.toJsonString(param));

        param.validate();

        FasIndex fasIndex = param.getFasIndex();
        Long anaModelId = fasIndex.getModelId();
        // 数据模型查询参数
        DataQueryParam queryParam = new DataQueryParam();
        queryParam.setFasIndexId(param.getFasIndexId());
        queryParam.setModelId(anaModelId);
        // -1 asks for the whole source data for export instead of the 100-row page.
        queryParam.setTop(-1);
        queryParam.setDimFilters(param.getDimFilters());
        // 获取模型的组织和期间维度；使用时排除
        List<String> excludeDimNums = queryModelOrgPeriodDimNums(anaModelId);
        if (!excludeDimNums.isEmpty()) {
            queryParam.setExcludeDimNums(String.join(",", excludeDimNums));
        }
        if (fasIndex.getAggMeasureDy() != null) {
            queryParam.setMeasureNumbers(fasIndex.getAggMeasureDy().getString("number"));
        }
        DataQueryResult queryResult = querySummaryData(queryParam);
        // Uses the same parsing as queryIndexSource, so the export has the same columns as the
        // on-screen view.
        QueryIndexSourceResult result = parseIndexSourceResult(queryResult);

        // Excel列
        List<ExcelColumn> excelColumns = result.getIndexSourceColumns().stream().map(ExcelColumn::new).collect(Collectors.toList());

        // 输出Excel文件
        String filePath = ExcelHelper.createExcel(excelColumns, result.getIndexDatas(),
                ResManager.loadKDString("指标明细", "ComposeIndexDataService_2", "macc-iba-business"));
        return filePath;

    }

    /**
     * Maps one dataset row onto the column list in order. A dimension column named
     * dimNumber.nameProperty reads the raw id under dimNumber and replaces it with the name from
     * the dimension's source entity. Plain dimension columns copy the row value, and measure
     * columns are formatted with the chart unit and display precision. Columns of any other type
     * stay null.
     */
    private Object[] processIndexDetailRow(Row row, List<IndexDetailColumn> indexDetailColumns, Map<String, AIDimension> allDims,
                                           Map<String, String> dimValueNameCache, ChartUnitEnum chartUnitEnum) {

        Object[] dataArray = new Object[indexDetailColumns.size()];
        for (int i = 0; i < indexDetailColumns.size(); i++) {
            IndexDetailColumn column = indexDetailColumns.get(i);
            String columnNumber = column.getNumber();
            if ("dimension".equals(column.getColumnType())) {
                // For a column dimA.name, the split gives row key dimA and name property name; a
                // value 42 then uses cache key "<id of dimA>_42".
                if(columnNumber.contains(".")){
                    String[] columnNumberSplit = columnNumber.split("\\.");
                    AIDimension aiDimension = allDims.get(columnNumberSplit[0]);
                    Object dimValue = row.get(columnNumberSplit[0]);
                    String nameProperty = columnNumberSplit[1];
                    // A null id gives a null cell with no lookup and no cache entry.
                    if (dimValue == null) {
                        dataArray[i] = null;
                    } else {
                        String cacheKey = aiDimension.getDimension().getId() + "_" + dimValue;
                        String cacheValue = dimValueNameCache.get(cacheKey);
                        // queryDimValueName returns an empty string rather than null when no name
                        // is found, so a miss is cached as well and is not queried again for the
                        // same pair.
                        if (cacheValue == null) {
                            cacheValue = queryDimValueName(aiDimension.getDimension().getSrcEntityNum(), nameProperty, dimValue);
                            dimValueNameCache.put(cacheKey, cacheValue);
                        }
                        dataArray[i] = cacheValue;
                    }
                }else{
                    dataArray[i] = row.get(columnNumber);
                }
            } else if ("measure".equals(column.getColumnType())) {
                BigDecimal indexValue = row.getBigDecimal(columnNumber);
                // Display precision comes from the system parameter, read once when the service is
                // created.
                dataArray[i] = chartUnitEnum.convertFormat(indexValue, INDEX_DISPLAY_PRECISION);
            }
        }

        return dataArray;
    }

    /**
     * Any code other than "0" is thrown as a business exception whose message is the code itself.
     * Otherwise each column's number and name are copied. Each row is read column by column by
     * number, so data[i] lines up with column i. The returned DataSet is closed after the pass.
     */
    private QueryIndexSourceResult parseIndexSourceResult(DataQueryResult queryResult) {
        // 检查查询结果编码
        if (!"0".equals(queryResult.getCode())) {
            // 查询失败
            throw new KDBizException(queryResult.getCode());
        }

        QueryIndexSourceResult result = new QueryIndexSourceResult();
        result.setTotalCount(queryResult.getTotal());

        List<IndexSourceColumn> indexSourceColumns = queryResult.getColumns().stream().map(column -> {
            IndexSourceColumn indexSourceColumn = new IndexSourceColumn();
            indexSourceColumn.setNumber(column.getNumber());
            indexSourceColumn.setName(column.getName());
            return indexSourceColumn;
        }).collect(Collectors.toList());
        result.setIndexSourceColumns(indexSourceColumns);

        List<Object[]> datas = new ArrayList<>(result.getTotalCount());
        try (DataSet dataSet = queryResult.getDataResult()) {
            for (Row row : dataSet) {
                Object[] data = new Object[indexSourceColumns.size()];
                for (int i = 0; i < indexSourceColumns.size(); i++) {
                    data[i] = row.get(indexSourceColumns.get(i).getNumber());
                }
                datas.add(data);
            }
        }

        result.setIndexDatas(datas);
        return result;
    }

    /**
     * 查询参照指标（缓存数据集）
     */
    private CachedDataSet queryIndexCachedDataSet(QueryIndexDetailParam param) {
        // Both branches use comparison code C_00 and the same filters; only the non-manual branch
        // also passes the agent index id.
        Map<Long, Object[]> dimFilters = buildQueryIndexDimFilters(param);
        QueryFasIndexParam queryFasIndexParam = new QueryFasIndexParam(param.getFasIndexId(), FasIndexComparisonEnum.C_00.getCode(), dimFilters);
        if (param.isManualFilter()) {
            return FasIndexHelper.queryFasIndexCachedDataSet(queryFasIndexParam);
        }

        return FasIndexHelper.queryFasIndexCachedDataSet(param.getAgentIndexId(), queryFasIndexParam);

    }

    /**
     * 构建查询参数，指标列表中维度的过滤，组织和期间固定为当前传入，其他维度的取值优先级为：用户自定义过滤 > 智能体维度总值 > 空（本身不过滤）
     *
     * @return 维度过滤
     */
    private Map<Long, Object[]> buildQueryIndexDimFilters(QueryIndexDetailParam param) {
        Map<Long, Object[]> dimFilters = new HashMap<>();
        // Inner filters are copied first, so they win over the defaults chosen below for every
        // dimension except org and period.
        if (param.getInnerDimFilters() != null) {
            dimFilters.putAll(param.getInnerDimFilters());
        }

        AgentIndex agentIndex = param.getAgentIndex();
        for (AIDimension agentDim : agentIndex.getAllAIDims().values()) {
            DimensionNecessityEnum necessity = agentDim.getNecessity();
            // Org and period always replace any inner filter with the request's single org id or
            // period id.
            if (DimensionNecessityEnum.ORG == necessity) {
                dimFilters.put(agentDim.getDimension().getId(), new Object[]{param.getOrgId()});
                continue;
            } else if (DimensionNecessityEnum.PERIOD == necessity) {
                dimFilters.put(agentDim.getDimension().getId(), new Object[]{param.getPeriodId()});
                continue;
            }
            Long dimId = agentDim.getDimension().getId();
            // An inner filter already present for this dimension takes precedence over the manual
            // and total-value rules.
            if (dimFilters.containsKey(dimId)) {
                continue;
            }
            // 手工过滤（其他维度用户自定义过滤）实时查询时，所有维度查询全部
            if (param.isManualFilter()) {
                // An empty array leaves the dimension unrestricted.
                dimFilters.put(dimId, new Object[0]);
                continue;
            }

            // A dimension whose total value is T is restricted to {T}; without a total value it
            // falls through to the empty, unrestricted array.
            if (StringUtils.isNotEmpty(agentDim.getDimTotalValue())) {
                dimFilters.put(dimId, new Object[]{agentDim.getDimTotalValue()});
                continue;
            }
            dimFilters.put(dimId, new Object[0]);
        }

        return dimFilters;
    }

    /**
     * 构建IndexDetailColumns（指标列）
     *
     * @param agentIndex  智能体指标
     * @param isDownload  是否为下载
     * @return 返回IndexDetailColumns
     */
    private List<IndexDetailColumn> buildIndexDetailColumns(AgentIndex agentIndex, boolean isDownload) {
        // 取出非组织、非期间的其他维度
        Collection<Dimension> otherDimList = (Collection<Dimension>) agentIndex.getOtherAIDims().values().stream().map(AIDimension::getDimension).collect(Collectors.toList());

        // id 和 name
        List<IndexDetailColumn> indexDetailColumns = new ArrayList<>(otherDimList.size() * 2 + 2);

        // 首先加上组织、期间
        Dimension orgDim = agentIndex.getOrgDim().getDimension();
        Dimension periodDim = agentIndex.getPeriodDim().getDimension();
        IndexDetailColumn column;
        // In download mode org and period become dotted name columns resolved through the lookup.
        // On screen they keep the raw value and use the four-argument form with true, the same
        // flag later given to database-type dimensions.
        if (isDownload) {
            column = new IndexDetailColumn("dimension", orgDim.getNumber() + "." + orgDim.getNameProperty(), orgDim.getName());
            indexDetailColumns.add(column);
            column = new IndexDetailColumn("dimension", periodDim.getNumber() + "." + periodDim.getNameProperty(), periodDim.getName());
            indexDetailColumns.add(column);
        } else {
            column = new IndexDetailColumn("dimension", orgDim.getNumber(), orgDim.getName(), true);
            indexDetailColumns.add(column);
            column = new IndexDetailColumn("dimension", periodDim.getNumber(), periodDim.getName(), true);
            indexDetailColumns.add(column);
        }

        // 然后所有维度
        for (Dimension dimension : otherDimList) {
            // 判断是否为数据库类型维度
            boolean isDataBaseType = dimension.getDimensionType().isDataBaseType();
            // Each other dimension adds its raw value column, flagged by whether its type is
            // database-backed. Database types with a name property add a second dotted name
            // column, so a page can show both the id and the name.
            column = new IndexDetailColumn("dimension", dimension.getNumber(), dimension.getName(), isDataBaseType);
            indexDetailColumns.add(column);
            if (isDataBaseType) {
                // 数据库类型加上名称
                String nameProperty = dimension.getNameProperty();
                if (StringUtils.isNotEmpty(nameProperty)) {
                    column = new IndexDetailColumn("dimension", dimension.getNumber() + "." + nameProperty, dimension.getName());
                    indexDetailColumns.add(column);
                }
            }
        }
        return indexDetailColumns;
    }

    private IndexDetailColumn buildIndexDetailMeasureColumn(AgentIndex agentIndex, FasIndex fasIndex) {
        // For an index number X, the measure is read from each row under "_index_X".
        String indexMeasureNumber = "_index_" + fasIndex.getNumber();

        // 单位类别
        String unitCategoryName = UnitCategoryEnum.getName(fasIndex.getUnitCategory());
        // 图形单位
        ChartUnitEnum chartUnitEnum = agentIndex.getChartUnit(fasIndex.getId());

        String columnName = unitCategoryName;
        // With chart unit NOTHING the header is just the unit category name; otherwise it becomes
        // category(unit).
        if (ChartUnitEnum.NOTHING != chartUnitEnum) {
            // 不为无时，拼接上单位类别
            columnName = String.format("%s(%s)", unitCategoryName, chartUnitEnum.getName());
        }
        return new IndexDetailColumn("measure", indexMeasureNumber, columnName);
    }

    private String queryDimValueName(String entityNumber, String nameProperty, Object dimValue) {
        // Every miss in this method yields an empty string, never null, which lets the caller's
        // cache tell a looked-up miss from an absent entry.
        if (dimValue == null || StringUtils.isEmpty(entityNumber)) {
            return "";
        }
        // Only the name property is loaded, by the dimension value used as the key of the source
        // entity.
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(dimValue, entityNumber, nameProperty);
        if (dy == null) {
            return "";
        }
        String value = dy.getString(nameProperty);
        if (value == null) {
            return "";
        }
        return value;
    }

    /**
     * 查询模型汇总数据
     */
    private DataQueryResult querySummaryData(DataQueryParam param) {
        // A new ModelDataService is created on each call; both source paths go through here.
        ModelDataService modelDataService = new ModelDataService();
        return modelDataService.querySummaryData(param);
    }
}
