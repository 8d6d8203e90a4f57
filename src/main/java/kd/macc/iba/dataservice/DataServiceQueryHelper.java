/*
 * Builds data sets for a data service query and report column metadata for index results.
 * getDataServiceDataSet picks a path by the DTO's data source code. Codes "0" and "2" query the
 * DTO's entity through ORM, either grouped and aggregated or as plain rows mapped through
 * FAFDataChangeFunction. Code "1" builds an FAFIndex with buildFasIndex, commits it to the
 * calculate service and reads the result back from the algo cache. fillDimensionSetting writes a
 * data service's filter entries into a custom parameter map, using parseFEvalueIds to split stored
 * id strings, and getFasIndexColumns turns each field of an index result's row meta into a typed
 * report column.
 */
package kd.macc.iba.dataservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ComboPropShowStyle;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.macc.iba.faf.dataquery.func.FAFDataChangeFunction;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;
import kd.macc.iba.faf.fas.FAFIndexBusinessHelper;
import kd.macc.iba.faf.fas.enums.FAFComparisonEnum;
import kd.macc.iba.faf.fas.enums.FAFComparisonMetaEnum;
import kd.macc.iba.faf.fas.enums.FAFParamsCompareEnum;
import kd.macc.iba.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.iba.faf.fas.index.model.FAFIndex;
import kd.macc.iba.faf.fas.service.factory.FAFIndexServiceFactory;
import kd.macc.iba.faf.helper.FAFDimensionHelper;

/**
 * 此类主要用于取数服务查询相关
 *
 */
public class DataServiceQueryHelper {

    private static final Log logger = LogFactory.getLog(DataServiceQueryHelper.class);

    /**
     * Delegates with no header filters, so only the DTO's own filter is applied.
     */
    public static DataSet getDataServiceDataSet(DataServiceQueryDTO dataServiceQueryDTO, boolean preview) {
        return getDataServiceDataSet(dataServiceQueryDTO, preview, null);
    }

    /**
     * Returns null when the DTO or its data source is missing, when no fields are selected, or
     * when the data source code matches none of the handled branches. Preview mode caps results at
     * ten rows.
     */
    public static DataSet getDataServiceDataSet(DataServiceQueryDTO dataServiceQueryDTO, boolean preview, List<QFilter> headerFilters) {
        if (dataServiceQueryDTO == null || dataServiceQueryDTO.getDataSource() == null)
            return null;
        // Normalized to an empty list so the later isEmpty checks can choose between the DTO
        // filter alone and the header filters.
        if (headerFilters == null) {
            headerFilters = Collections.emptyList();
        }
        String orderBys = dataServiceQueryDTO.getOrderBys();
        String dataSource = dataServiceQueryDTO.getDataSource();
        if ("0".equals(dataSource) || "2".equals(dataSource)) {
            try {
                ORM orm = ORM.create();
                QFilter qFilter = dataServiceQueryDTO.getqFilter();
                // When header filters are given, the DTO filter is appended to the caller's list
                // so the query applies all of them; otherwise the DTO filter is used alone.
                if (!headerFilters.isEmpty()) {
                    headerFilters.add(qFilter);
                }
                // Grouping path: selects the group and aggregate fields plus the field entity ids,
                // then groups, aggregates, sorts and limits the result.
                if (!dataServiceQueryDTO.getGroupAndAggregateFieldList().isEmpty()) {
                    List<String> selectFields = new ArrayList<>(dataServiceQueryDTO.getGroupAndAggregateFieldList());
                    if (selectFields.isEmpty()) {
                        return null;
                    }
                    selectFields.addAll(dataServiceQueryDTO.getFieldEntityIdSet());
                    // 分组过滤
                    DataSet dataSet = orm.queryDataSet(
                        "kd.macc.faf.dataservice.FAFDataServicePreviewListPlugin",
                        dataServiceQueryDTO.getEntityNumber(),
                        String.join(",", selectFields),
                        headerFilters.isEmpty() ? new QFilter[]{qFilter} : headerFilters.toArray(new QFilter[0]), null);
                        // FAFDataChangeFunction converts field values using the DTO's change-type
                        // and field-name maps; its last argument is true only outside preview.
                        DataSet changeDataSet = dataSet.map(
                            new FAFDataChangeFunction(dataSet.getRowMeta(), dataServiceQueryDTO.getChangeFieldTypeMap(), dataServiceQueryDTO.getFieldNameMap(), !preview));
                        GroupbyDataSet groupbyDataSet;
                        // With group-by fields the converted rows are grouped by getGroupFields;
                        // with none, groupBy is called with no key fields.
                        if (!dataServiceQueryDTO.getGroupByFieldList().isEmpty()) {
                            groupbyDataSet = changeDataSet.groupBy(dataServiceQueryDTO.getGroupFields());
                        } else {
                            groupbyDataSet = changeDataSet.groupBy();
                        }
                        // Each entry maps a field name to an aggregate code: "0" sum, "1" average,
                        // "2" max, "3" min; any other code adds no aggregate for that field.
                        if (!dataServiceQueryDTO.getAggregateMap().isEmpty()) {
                            for (Map.Entry<String, String> entry : dataServiceQueryDTO.getAggregateMap().entrySet()) {
                                switch (entry.getValue()) {
                                    case "0":// 汇总
                                        groupbyDataSet = groupbyDataSet.sum(entry.getKey());
                                        break;
                                    case "1":// 平均
                                        groupbyDataSet = groupbyDataSet.avg(entry.getKey());
                                        break;
                                    case "2":// 最大
                                        groupbyDataSet = groupbyDataSet.max(entry.getKey());
                                        break;
                                    case "3":// 最小
                                        groupbyDataSet = groupbyDataSet.min(entry.getKey());
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // Sorting and the preview cap are applied to the aggregated result, so the
                        // ten-row limit counts groups, not source rows.
                        DataSet finish = groupbyDataSet.finish();
                        // orderBys is a comma-separated list, so "a,b desc" becomes the two sort
                        // items "a" and "b desc".
                        if (orderBys != null) {
                            finish = finish.orderBy(orderBys.split(","));
                        }
                        if (preview) {
                            finish = finish.top(10);
                        }
                        return finish;
                } else {
                    // Plain path: selects the field numbers plus the field entity ids and passes
                    // ordering and a row limit of 10 in preview, or -1 otherwise, to the query
                    // itself.
                    List<String> selectFields = new ArrayList<>(dataServiceQueryDTO.getFieldNumberList());
                    if (selectFields.isEmpty()) {
                        return null;
                    }
                    selectFields.addAll(dataServiceQueryDTO.getFieldEntityIdSet());
                    DataSet dataSet = orm.queryDataSet(
                        "kd.macc.faf.dataservice.FAFDataServicePreviewListPlugin",
                        dataServiceQueryDTO.getEntityNumber(),
                        String.join(",", selectFields),
                        headerFilters.isEmpty() ? new QFilter[]{qFilter} : headerFilters.toArray(new QFilter[0]),
                        orderBys, preview ? 10 : -1);
                        return dataSet.map(
                            new FAFDataChangeFunction(dataSet.getRowMeta(), dataServiceQueryDTO.getChangeFieldTypeMap(), dataServiceQueryDTO.getFieldNameMap(), !preview));
                }
            } catch (Exception e) {
                // Any failure in the ORM paths is logged with its stack trace and rethrown as a
                // KDBizException carrying the original message and cause.
                logger.error("macc-faf-dataservice_DataServiceQueryHelper: " + ExceptionUtils.getExceptionStackTraceMessage(e));
                throw new KDBizException(new ErrorCode("", e.getMessage()), e.getMessage(), e);
            }

        } else if ("1".equals(dataSource)) {
            FAFIndex fasindex = null;
            try {
                // The mix params must carry the entries buildFasIndex reads: comparisontype,
                // pkValue and optionally includeProcess.
                fasindex = buildFasIndex(dataServiceQueryDTO.getMixParams());
                Map<String, Object> map = FAFIndexServiceFactory.getCalculateService().commit(fasindex, 20);
                map.put("fasindex", fasindex);
                String chacheId = (String)map.get("cacheId");
                // The calculation result is fetched from the algo cache by the cacheId in the
                // commit result and turned into a DataSet.
                CachedDataSet cacheDataSet = Algo.getCacheDataSet(chacheId);
                DataSet dataset = cacheDataSet.toDataSet(Algo.create("FAFDataServicePreviewListPlugin"), false);
                if (orderBys != null)
                    dataset = dataset.orderBy(orderBys.split(","));

                // Applied after ordering: preview keeps the first 10 rows, otherwise at most 3000
                // rows are returned.
                if (preview)
                    dataset = dataset.limit(0, 10);
                else
                    dataset = dataset.limit(0, 3000);
                return dataset;
            } catch (AlgoException ex) {
                throw new KDBizException(ResManager.loadKDString("计算结果集失效，请重试。", "FAFIndexTestRptListPlugin_0", "macc-faf-formplugin",
                    new Object[] {}));
            } catch (Exception ex) {
                LogFactory.getLog(DataServiceQueryHelper.class).error("[faf]index,calc", ex);
                throw new KDBizException(ex.getMessage());
            }
        }
        return null;
    }

    /**
     * Creates the index from the pkValue entry and computes it with the whole parameter map and
     * its comparisontype entry. Process inclusion is switched off only when includeProcess is
     * exactly the string "false"; any other value or its absence leaves the index unchanged.
     */
    public static FAFIndex buildFasIndex(Map<String, Object> customParam) {
        String comparisontype = (String)customParam.get("comparisontype");
        FAFIndex fasindex = FAFIndexDynamicObject.create(customParam.get("pkValue")).calculateMix(customParam, comparisontype);
        String includeProcess = (String)customParam.get("includeProcess");
        if ("false".equals(includeProcess))
            fasindex.setIncludeProcess(false);
        return fasindex;
    }

    /**
     * Returns an empty string on success, or a localized message naming the dimension whose
     * matching variable is empty; in that case it returns before writing params and matchs into
     * customParam. inMap is keyed by dimension id in insertion order: each selected field first
     * gets an empty value array, then filter entries overwrite their dimension's value.
     */
    public static String fillDimensionSetting(Map<String, Object> customParam, DynamicObject dataService, Long modelId, boolean serializeToBase64) {
        String result = "";
        DynamicObjectCollection entrys = dataService.getDynamicObjectCollection("entry_filter");
        Map<Long, Object[]> inMap = new LinkedHashMap<>(entrys.size());
        List<Map<String, Object>> matchs = new ArrayList<>(2);
        // Dimensions are loaded only if they belong to the model and their number is one of the
        // data service's non-blank selected field numbers.
        List<Object> pkIds = FAFIndexBusinessHelper.loadAllDimensionIds(modelId);
        List<String> selectFields = dataService.getDynamicObjectCollection("entry_field").stream()
            .filter(x -> StringUtils.isNotBlank(x.getString("fieldnumber")))
            .map(d -> d.getString("fieldnumber"))
            .collect(Collectors.toList());
        Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache(
            "iba_dimension", new QFilter[] {new QFilter("id", "in", pkIds).and("number", "in", selectFields)});
        Map<String, Long> dimensionNumberMap = dimensionMap.entrySet()
            .stream().collect(Collectors.toMap(x -> x.getValue().getString("number"), x -> x.getValue().getLong("id")));
        for (String selectField : selectFields) {
            inMap.put(dimensionNumberMap.get(selectField), new String[0]);
        }
        // Entries without a dimension are skipped; compare types other than the three handled ones
        // leave that dimension's earlier value as it was.
        for (DynamicObject entry : entrys) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            if (dimension == null)
                continue;
            String compareType = entry.getString("comparetype");
            // IN filter: the dimension's value is the array of ids split from valueids_tag.
            if (FAFParamsCompareEnum.COMPARE_IN_0.eq(compareType)) {
                inMap.put(dimension.getLong("id"), parseFEvalueIds(entry));
            } else if (FAFParamsCompareEnum.COMPARE_DATE_BETWEEN_AND_1.eq(compareType)) {
                inMap.put(dimension.getLong("id"), new String[0]);
                Map<String, Object> match = new HashMap<>(3);
                match.put("dimensionid", dimension.getLong("id"));
                match.put("comparetype", compareType);
                match.put("variable", parseFEvalueIds(entry));
                matchs.add(match);
                inMap.put(dimension.getLong("id"), new String[0]);
            } else if (FAFParamsCompareEnum.COMPARE_MATCHING_A.eq(compareType)) {
                // Matching: the whole valueids_tag string is kept as the single variable of a
                // match record.
                String matchvariable = entry.getString("valueids_tag");
                if (StringUtils.isNotEmpty(matchvariable)) {
                    inMap.put(dimension.getLong("id"), new String[0]);
                    Map<String, Object> match = new HashMap<>(3);
                    match.put("dimensionid", dimension.getLong("id"));
                    match.put("comparetype", compareType);
                    match.put("variable", new Object[] {matchvariable});
                    matchs.add(match);
                } else {
                    result = String.format(
                        ResManager.loadKDString("维度“%s”匹配变量的值不能为空。", "DataServiceQueryHelper_0",
                            "macc-faf-business", new Object[0]),
                        dimension.getString("name"));
                    return result;
                }
            }
        }
        // Both structures are stored as Base64-serialized strings when requested, otherwise as the
        // live collections.
        customParam.put("params", serializeToBase64 ? SerializationUtils.serializeToBase64(inMap) : inMap);
        customParam.put("matchs", serializeToBase64 ? SerializationUtils.serializeToBase64(matchs) : matchs);
        return result;
    }

    /**
     * Drops one leading comma and splits on commas, so ",12,34" gives ["12","34"]; a null or empty
     * tag gives an empty array. String.split drops trailing empty strings, so "12,34," also gives
     * two ids.
     */
    public static Object[] parseFEvalueIds(DynamicObject entry) {
        String string = entry.getString("valueids_tag");
        String[] split;
        if (StringUtils.isNotEmpty(string)) {
            if (string.startsWith(",")) {
                string = string.substring(1);
            }
            split = string.split(",");
        } else {
            split = new String[0];
        }
        return split;
    }

    /**
     * Builds one column per row meta field, in field order. Fields of sql type BigDecimal or
     * Integer, or named with a leading "_", become numeric columns (decimal for BigDecimal,
     * integer otherwise, so a "_" text field is typed integer). Others become text columns,
     * refined by dimension type when the name matches a dimension number.
     */
    public static List<ReportColumn> getFasIndexColumns(FAFIndex fasindex, RowMeta rowMeta) {
        List<ReportColumn> allColumns = new ArrayList<>(10);
        int fieldCount = rowMeta.getFieldCount();
        List<DynamicObject> dimensions = fasindex.getDimensions();
        Map<String, DynamicObject> dimensionMap = dimensions.stream()
            .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), o -> o));
        Map<String, FAFIndex> allIndexMap = fasindex.getAllIndexMap();
        for (int i = 0; i < fieldCount; i++) {
            Field field = rowMeta.getField(i);
            String fieldName = field.getName();
            String sqlType = field.getDataType().getSql();
            String caption = field.getAlias();
            AbstractReportColumn column;
            if ("BigDecimal".equals(sqlType) || "Integer".equals(sqlType) || fieldName.startsWith("_")) {
                column = new ReportColumn();
                ((ReportColumn)column).setFieldKey(fieldName);
                if ("BigDecimal".equals(sqlType))
                    ((ReportColumn)column).setFieldType("decimal");
                else
                    ((ReportColumn)column).setFieldType("integer");
                int precision;
                // Caption and scale come first from a comparison caption for this index and field,
                // which keeps the parent index's scale.
                String comparisonFieldCaption = FAFComparisonEnum.getCaption(fasindex.getIndexName(), fieldName);
                if (null != comparisonFieldCaption) {
                    precision = fasindex.getScale();
                    caption = comparisonFieldCaption;
                } else {
                    // Otherwise a sub-index is looked up by the field name, or by the name without
                    // a comparison-meta prefix with that meta's description appended to the
                    // caption; with no sub-index found, the alias and parent scale are kept.
                    FAFIndex index = allIndexMap.get(field.getName());
                    String endfix = "";
                    FAFComparisonMetaEnum[] values = FAFComparisonMetaEnum.values();
                    // The loop does not stop at the first match, so when several prefixes match,
                    // the last matching enum constant decides the index and suffix.
                    for (FAFComparisonMetaEnum cmeta : values) {
                        boolean comparison = fieldName.startsWith(cmeta.getPrefix());
                        if (comparison) {
                            index = allIndexMap.get(fieldName.substring(cmeta.getPrefix().length()));
                            endfix = cmeta.getDescription();
                        }
                    }
                    if (index != null) {
                        caption = index.getIndexName() + endfix;
                        precision = index.getScale();
                    } else {
                        precision = fasindex.getScale();
                    }
                }
                ((ReportColumn)column).setScale(precision);
                ((ReportColumn)column).setZeroShow(true);
            } else {
                column = new ReportColumn();
                ((ReportColumn)column).setFieldKey(field.getName());
                ((ReportColumn)column).setFieldType("text");
                // 维度
                DynamicObject dimension = dimensionMap.get(fieldName);
                // Fields that match no dimension keep the text type and the alias caption.
                if (dimension != null) {
                    caption = dimension.getString("name");
                    String dimensiontype = dimension.getString("dimensiontype");
                    // A database dimension points the column at the entity numbered by its
                    // dimensionsource; assistant data dimensions point at
                    // bos_assistantdata_detail.
                    if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
                        ((ReportColumn)column).setFieldType("basedata");
                        ((ReportColumn)column).setEntityId(dimension.getDynamicObject("dimensionsource").getString("number"));
                    } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {
                        ((ReportColumn)column).setFieldType("basedata");
                        ((ReportColumn)column).setEntityId("bos_assistantdata_detail");
                    } else if (FAFDimensionTypeEnum.DATE.eqScene(dimensiontype)) {
                        ((ReportColumn)column).setFieldType("date");
                    } else if (FAFDimensionTypeEnum.DENUMS.eqScene(dimensiontype)) {
                        // Enum dimensions replace the column with a combo column that shows item
                        // titles; the same items are also set on a ComboProp attached as its field
                        // property.
                        column = new ComboReportColumn();
                        ((ComboReportColumn)column).setFieldKey(field.getName());
                        ((ReportColumn)column).setFieldType("combofield");
                        ((ComboReportColumn)column).setComboShowStyle(ComboPropShowStyle.Title.getValue());
                        List<ValueMapItem> comboItems = FAFDimensionHelper.getValueMapItems(dimension);
                        ((ComboReportColumn)column).setComboItems(comboItems);
                        ComboProp property = new ComboProp();
                        property.setName(fieldName);
                        property.setComboItems(comboItems);
                        ((ComboReportColumn)column).setFieldProperty(property);
                    }
                }
            }
            ((ReportColumn)column).setCaption(new LocaleString(caption));
            // Every column, whatever branch built it, gets the caption chosen above.
            allColumns.add((ReportColumn)column);
        }
        return allColumns;
    }
}
