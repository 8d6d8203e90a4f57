/*
 * Holds the calculation steps shared by the Algo and AlgoX services. commitMix loads an
 * iba_fasindex record, checks it and resolves the mix parameters into an FAFIndex, then passes it
 * to commit, which times and logs the subclass's execute. Subclasses use buildResult to package
 * the row meta and cache id, and use getGrouper with _link to treat a whole set as one group. One
 * of the two loadDimensionNames methods builds per-dimension id-to-name maps from enum dimensions
 * and referenced base data.
 */
package kd.macc.iba.faf.fas.service;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.NoSuchPropertyException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.fas.FAFIndexBusinessHelper;
import kd.macc.iba.faf.fas.dto.FAFComparisonDTO;
import kd.macc.iba.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.iba.faf.fas.index.IProcess;
import kd.macc.iba.faf.fas.index.model.FAFIndex;

public abstract class FAFCalcBaseService implements ICalculateService {

    protected final static Log logger = LogFactory.getLog(FAFCalcBaseService.class);

    /**
     * Name of the helper column: getGrouper falls back to it, and subclasses add or strip it
     * around a calculation.
     */
    protected static final String _link = "_link";

    /**
     * 执行计算
     *
     * @param fasIndex 指标计算参数
     * @param minutes  结果缓存超时时间，分钟
     */
    protected abstract Map<String, Object> execute(FAFIndex fasIndex, int minutes);

    @Override
    public Map<String, Object> commitMix(Long pkValue, Long useOrgId, Map<String, Object> mixParams) {
        // The index is read through the metadata cache, then checked for being enabled and for the
        // permission of useOrgId before calculateMix runs.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("iba_fasindex");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pkValue, dataEntityType);
        FAFIndexDynamicObject fObject = FAFIndexDynamicObject.create(dynamicObject);
        fObject.checkEnable();
        fObject.checkPerm(useOrgId);
        //计算mix部分
        FAFIndex fasIndex = fObject.calculateMix(mixParams, FAFComparisonDTO.parseComparisonType(mixParams));

        // Service requests are tagged "service", so the id-to-name step used for "qing" requests
        // is skipped, and the process output is switched off.
        fasIndex.setRequestSource("service");

        //设置不需要计算过程，按微服务模式计算
        fasIndex.setIncludeProcess(false);
        // The fixed 20 passed to commit is the cache timeout in minutes, and a comparisonMap entry
        // converted from the index's link map is added to the returned map.
        fasIndex.setMicroservice(true);

        //执行计算
        Map<String, Object> commit = this.commit(fasIndex, 20);

        //结果集合增加 comparison
        commit.put("comparisonMap", FAFUtils.convert(fasIndex.getLinkMap()));

        return commit;
    }

    /**
     * 计算
     *
     * @param fasIndex 指标计算参数
     * @param timeout  超时时间,分钟
     */
    @Override
    public Map<String, Object> commit(FAFIndex fasIndex, int timeout) {

        // Wraps execute with start and end log lines; the elapsed time is the wall-clock
        // difference in milliseconds, so a 1.25-second run logs 1250.
        LocalDateTime startTime = LocalDateTime.now();
        logger.info("start: {} execute : {}", startTime, fasIndex.toString());
        Map<String, Object> result = execute(fasIndex, timeout);

        LocalDateTime endTime = LocalDateTime.now();
        logger.info("end: {} 耗时(毫秒): {}", endTime, Duration.between(startTime, endTime).toMillis());
        return result;
    }

    /**
     * 获取分组字段，如果为空，填写 _link
     */
    protected String[] getGrouper(IProcess process) {
        String[] grouper = process.grouper();
        // An empty grouper becomes {_link}, and grouping by the _link column that addLinkRow fills
        // with 1 puts every row into one group.
        if (grouper.length == 0) {
            grouper = new String[]{_link};
        }
        return grouper;
    }

    /**
     * <h3>组合计算出来的字段映射及缓存id</h3>
     */
    protected Map<String, Object> buildResult(FAFIndex fasIndex, RowMeta rowMeta, String cacheId) {

        // Insertion order keeps rowMeta before cacheId, and the map stays mutable so that
        // commitMix can add comparisonMap.
        LinkedHashMap<String, Object> result = new LinkedHashMap<>(2);

        result.put("rowMeta", rowMeta);
        result.put("cacheId", cacheId);

        return result;
    }

    protected boolean containDateField(RowMeta rowMeta) {
        // Returns true at the first timestamp or date field; a row meta with no fields returns
        // false.
        Field[] fields = rowMeta.getFields();
        for (Field field : fields) {
            if (field.getDataType().equals(DataType.TimestampType)
                    || field.getDataType().equals(DataType.DateType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 加载维度设置中，有引用到基础资料的数据。
     */
    protected Map<String, Map<Object, String>> loadDimensionNames(DataSet dsResult, FAFIndex fasIndex) {
        try {
            // Keys are dimension numbers, and each value maps an id to its name.
            HashMap<String, Map<Object, String>> result = new HashMap<>();

            Map<String, Object> mixParams = fasIndex.getMixParams();
            // The params entry maps dimension primary keys to values; if it is missing or empty,
            // an empty map is returned.
            Map<Long, Object[]> params = FAFUtils.cast(mixParams.get("params"));

            if (params != null && params.size() > 0) {

                Object[] pkvalus = params.keySet().toArray();

                Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache(pkvalus,
                        EntityMetadataCache.getDataEntityType("iba_dimension"));

                Map<String, Map<Object, String>> enumDimMap = FAFIndexBusinessHelper.getEnumDimMap(dimensionMap);
                // Enum dimension maps are added first, so a base data map stored later under the
                // same number replaces the enum map.
                result.putAll(enumDimMap);

                Set<Map.Entry<Long, Object[]>> entries = params.entrySet();

                for (Map.Entry<Long, Object[]> entry : entries) {

                    DynamicObject dimension = dimensionMap.get(entry.getKey());

                    String basedata = FAFIndexBusinessHelper.getBasedataByDimension(dimension);

                    //这里只从计算结果中出现的数据中获取名称
                    if (basedata != null) {

                        String number = dimension.getString("number");

                        // Only ids found in the result column named after the dimension number are
                        // queried, which limits the lookup to rows actually calculated.
                        Set<Object> ids = load(dsResult, number);

                        QFilter qFilter = new QFilter("id", "in", ids);

                        try (DataSet dataSet = QueryServiceHelper.queryDataSet("FASAlgoxBaseService_loadnames", basedata, "id,name", qFilter.toArray(), null);) {

                            // When an id repeats, the first name read is kept instead of the
                            // collector failing.
                            Map<Object, String> collect = StreamSupport.stream(Spliterators.spliteratorUnknownSize(dataSet, Spliterator.ORDERED), false)
                                    .collect(Collectors.toMap(row -> row.get("id"), row -> row.getString("name"), (o1, o2) -> o1));

                            result.put(dimension.getString("number"), collect);
                        }


                    }
                }
            }

            return result;

        } catch (KDException | NoSuchPropertyException ex) {
            // Platform and property errors propagate unchanged, Algo engine errors keep their
            // message, and anything else is logged and replaced by a generic load error.
            throw ex;
        } catch (AlgoException ex) {
            logger.warn("index algo exception",ex);
            throw new KDBizException(new ErrorCode("algo exception", ex.getMessage()));

        } catch (Exception ex) {
            logger.warn("index invalid params 003",ex);
            throw new KDBizException(new ErrorCode("invalid params",
                    ResManager.loadKDString("加载维度名称属性发生错误。", "FAFCalcBaseService_0", "macc-faf-business", new Object[0])));

        }
    }

    /**
     * Collects the distinct values of the column named number by grouping a copy, which leaves
     * dataSet itself for the caller to map and cache. Collection stops once the set grows past
     * 48000, so at most 48001 ids are returned.
     */
    private Set<Object> load(DataSet dataSet, String number) {
        try (DataSet ds = dataSet.copy().groupBy(new String[]{number}).finish();) {
            Set<Object> set = new HashSet<>();
            for (Row d : ds) {
                // Index 0 is the group key, the only column that groupBy(...).finish() yields
                // without aggregates.
                set.add(d.get(0));
                if (set.size() > 48000) {
                    return set;
                }
            }

            return set;
        }

    }

    /**
     * 加载维度设置中，有引用到基础资料的数据。
     * 加载内容将参与后续的指标计算，所以在计算前加载
     */
    protected Map<String, Map<Object, String>> loadDimensionNames(FAFIndex fasIndex) {
        // Builds the same map as the DataSet overload but without an id filter taken from a
        // result, so each referenced base data type is read whole.
        try {
            HashMap<String, Map<Object, String>> result = new HashMap<>();

            Map<String, Object> mixParams = fasIndex.getMixParams();
            Map<Long, Object[]> params = FAFUtils.cast(mixParams.get("params"));

            if (params != null && params.size() > 0) {

                Object[] pkvalus = params.keySet().toArray();

                Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache(pkvalus,
                        EntityMetadataCache.getDataEntityType("iba_dimension"));


                Map<String, Map<Object, String>> enumDimMap = FAFIndexBusinessHelper.getEnumDimMap(dimensionMap);
                result.putAll(enumDimMap);


                Set<Map.Entry<Long, Object[]>> entries = params.entrySet();

                for (Map.Entry<Long, Object[]> entry : entries) {

                    DynamicObject dimension = dimensionMap.get(entry.getKey());

                    String basedata = FAFIndexBusinessHelper.getBasedataByDimension(dimension);

                    if (basedata != null) {

                        QFilter qFilter = null;

                        // For bos_org, the ids are restricted to those returned by
                        // OrgUnitServiceHelper.getAllOrg("15"); other base data types are queried
                        // without a filter.
                        if ("bos_org".equals(basedata)) {
                            List<Long> allOrg = OrgUnitServiceHelper.getAllOrg("15");
                            qFilter = new QFilter("id", "in", allOrg);
                        }

                        // The last argument caps the query at 49999 rows, so names beyond that are
                        // absent from the map.
                        DataSet dataSet = QueryServiceHelper.queryDataSet("FASAlgoxBaseService_loadnames", basedata, "id,name", qFilter == null ? null : qFilter.toArray(), null, 49999);

                        try {
                            Map<Object, String> collect = StreamSupport.stream(Spliterators.spliteratorUnknownSize(dataSet, Spliterator.ORDERED), false)
                                    .collect(Collectors.toMap(row -> row.get("id"), row -> row.getString("name"), (o1, o2) -> o1));
                            result.put(dimension.getString("number"), collect);
                        } finally {
                            // Closed in finally so that the query set is released even when
                            // collecting the names throws.
                            if (dataSet != null) {
                                dataSet.close();
                            }
                        }

                    }
                }
            }

            return result;

        } catch (KDException | NoSuchPropertyException ex) {
            // This overload has no separate Algo branch: any exception other than the two rethrown
            // types is logged and reported as the generic load error.
            throw ex;
        } catch (Exception ex) {
            logger.warn("index invalid params 004",ex);
            throw new KDBizException(new ErrorCode("invalid params",
                    ResManager.loadKDString("加载维度名称属性发生错误。", "FAFCalcBaseService_0", "macc-faf-business", new Object[0])));

        }
    }
}
