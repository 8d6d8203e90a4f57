/*
 * Validates the dimensions and measures chosen for an analysis model of one system. It loads the
 * records by primary key and enforces per-model count limits read from app parameters. It also
 * requires every non-NEW item to share a compatible source type. The setXxxEntry methods record
 * the model's existing entries without throwing, while setDimensions/setMeasures with isAdd=true
 * check added items and then rebuild the import scope. The pk sets and the source type fixed by
 * the first non-NEW item are shared state, read by the filter builders and by
 * validImportDimAndMeasure, so existing entries should be registered before additions and before
 * filters are requested.
 */
package kd.macc.iba.faf.system;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.macc.iba.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.iba.faf.helper.FAFDimensionHelper;
import kd.macc.iba.faf.helper.FAFMeasureHelper;

public class ModelFieldsValidator {

    /**
     * Used by initCount only to classify the configured value; values above these limits are still
     * accepted unchanged.
     */
    private final static int MAX_DIMENSION_COUNT = 80;
    private final static int MAX_MEASURE_COUNT = 50;

    private final Object systemPk;

    /**
     * Primary keys of loaded items whose source type passed the check; generatorImportInfo and
     * validImportDimAndMeasure match mapping rows against these sets.
     */
    private final Set<Object> existSourceTypeDimensionPks = new HashSet<>();
    private final Set<Object> existSourceTypeMeasurePks = new HashSet<>();

    /**
     * Ids of every loaded item, whether or not it passed; their size is compared with the count
     * limit, and the filter builders exclude them with "not in".
     */
    private final Set<Long> allDimensionPks = new HashSet<>(10);
    private final Set<Long> allMeasurePks = new HashSet<>(10);

    /**
     * Filled only by setDimensions with isAdd=true, keyed by primary key in insertion order;
     * getAddDynamic returns this live map.
     */
    private final Map<Object, DynamicObject> addDynamic = new LinkedHashMap<>();
    /**
     * Source type of the first non-NEW item seen by pass; null while every item so far is NEW, and
     * never reset once set.
     */
    private ImportSystemSourceTypeEnum sourceTypeEnum;
    /**
     * Import model shared by the selected BCM/EPM items; fixed by the first matching mapping row
     * in generatorImportInfo and kept across later calls.
     */
    private Long importModelId;
    private List<Long> scopeImportDimensions;
    private List<Long> scopeImportMeasures;

    /**
     * Null until initCount reads a value; if the parameter is missing or loading fails it stays
     * null, so initCount is retried on every getter call.
     */
    private Integer dimensionCount;
    private Integer measureCount;

    public ModelFieldsValidator(Object systemPk) {
        this.systemPk = systemPk;
    }

    private int getDimensionCount() {
        if (dimensionCount == null)
        {
            initCount();
        }
        // Falls back to 40 dimensions when nothing could be loaded.
        return dimensionCount != null ? dimensionCount : 40;
    }

    private int getMeasureCount() {
        if (measureCount == null)
        {
            initCount();
        }
        // Falls back to 10 measures when nothing could be loaded.
        return measureCount != null ? measureCount : 10;
    }

    public Map<Object, DynamicObject> getAddDynamic() {
        return addDynamic;
    }

    private void initCount()
    {
        try
        {
            // Both custom parameters of the "iba" app are read from the cache in one request.
            AppInfo appInfo = AppMetadataCache.getAppInfo("iba");
            AppCustomParam appCustomParam = new AppCustomParam(appInfo.getId(),
                    Stream.of("dimension_numb", "measure_numb").collect(Collectors.toSet()));
            Map<String, String> map = SystemParamServiceHelper.loadAppCustomParameterFromCache(appCustomParam);

            //dimension_numb
            String valdstr = map.get("dimension_numb");
            if (StringUtils.isNotEmpty(valdstr))
            {
                int val = Integer.parseInt(valdstr.trim());
                // Both of the first two branches assign val, so any positive number is used as is
                // and only zero or a negative number becomes 40; for example "120" gives 120 and
                // "-3" gives 40. A non-numeric string throws, and the catch below leaves both
                // counts that were not yet set as null.
                if (0 < val && val <= MAX_DIMENSION_COUNT)
                    dimensionCount = val;
                else if (val > MAX_DIMENSION_COUNT)
                    dimensionCount = val;
                else
                    dimensionCount = 40;
            }

            //measure_numb
            String valmstr = map.get("measure_numb");
            if (StringUtils.isNotEmpty(valmstr))
            {
                int val = Integer.parseInt(valmstr.trim());
                if (0 < val && val <= MAX_MEASURE_COUNT)
                    measureCount = val;
                else if (val > MAX_MEASURE_COUNT)
                    measureCount = val;
                else
                    measureCount = 10;
            }
        }
        catch (Exception ex)
        {
            // The error is only logged, so callers never see it and the getters use their
            // defaults.
            LogFactory.getLog(ModelFieldsValidator.class).error("iba.exception", ex);
        }
    }

    /**
     * Registers the model's current dimension entries with isAdd=false: ids are recorded and pass
     * may fix the source type, but no limit or source-type exception is thrown. Each row must
     * reference a non-null "dimension".
     */
    public void setDimensionEntry(DynamicObjectCollection entryEntity) {
        List<Object> list = new ArrayList<>();
        for (DynamicObject dynamicObject : entryEntity) {
            Object dimension = dynamicObject.getDynamicObject("dimension").getPkValue();
            list.add(dimension);
        }
        this.setDimensions(list, false);
    }

    public void setDimensions(List<Object> pks, boolean isAdd) {
        // Keys not found are absent from the returned map and are skipped.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(pks.toArray(),
                "iba_dimension");
        for (DynamicObject dimension : dynamicObjectMap.values()) {
            if (isAdd) {
                addDynamic.put(dimension.getPkValue(), dimension);
            }
            allDimensionPks.add(dimension.getLong("id"));
            // The limit counts existing and added dimensions together; with a limit of 40 and 38
            // existing ids, the third added dimension makes the size 41 and throws.
            if (isAdd && allDimensionPks.size() > getDimensionCount()) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("分析模型只允许添加%s个维度。", "ModelFieldsValidator_0", "macc-faf-business", new Object[0]),
                        getDimensionCount()));
            }
            ImportSystemSourceTypeEnum systemsource = ImportSystemSourceTypeEnum
                    .getEnumByCode(dimension.getString("systemsource"));
            // pass runs for every item, even when isAdd is false, so existing entries can fix
            // sourceTypeEnum; an existing entry that fails is left out of
            // existSourceTypeDimensionPks without an error.
            if (pass(systemsource)) {
                existSourceTypeDimensionPks.add(dimension.getPkValue());
            } else if (isAdd) {
                throw new KDBizException(ResManager.loadKDString(
                        "分析模型中存在来源为“合并报表”或“预算”的维度或度量时，只能额外添加来源为“新增”的维度。", "ModelFieldsValidator_1",
                        "macc-faf-business", new Object[0]));
            }
        }



        // Recomputes the import scope after additions; this may throw if the selection now spans
        // several import models or inconsistent measures.
        if (isAdd) {
            generatorImportInfo();
        }
    }

    public void setMeasureEntry(DynamicObjectCollection entryEntity) {
        List<Object> list = new ArrayList<>();
        for (DynamicObject dynamicObject : entryEntity) {
            list.add(dynamicObject.getDynamicObject("measure").getPkValue());
        }
        this.setMeasures(list, false);
    }

    public void setMeasures(List<Object> pks, boolean isAdd) {
        // Measures are loaded with a direct load of iba_measure rather than from the cache, and
        // only records found are iterated.
        DynamicObject[] measures = BusinessDataServiceHelper.load(pks.toArray(),
                EntityMetadataCache.getDataEntityType("iba_measure"));
        for (DynamicObject measure : measures) {
            allMeasurePks.add(measure.getLong("id"));
            // Same counting as for dimensions: for example, with the default limit of 10 and 9
            // measures already recorded, the second added measure makes 11 and throws.
            if (isAdd && allMeasurePks.size() > getMeasureCount()) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("分析模型只允许添加%s个度量。", "ModelFieldsValidator_2", "macc-faf-business", new Object[0]),
                        getMeasureCount()));
            }
            ImportSystemSourceTypeEnum systemsource = ImportSystemSourceTypeEnum
                    .getEnumByCode(measure.getString("systemsource"));
            if (pass(systemsource)) {
                existSourceTypeMeasurePks.add(measure.getPkValue());
            } else if (isAdd) {
                throw new KDBizException(ResManager.loadKDString(
                        "分析模型中存在来源为“合并报表”或“预算”的维度或度量时，只能额外添加来源为“新增”的度量。", "ModelFieldsValidator_3",
                        "macc-faf-business", new Object[0]));
            }
        }



        if (isAdd) {
            generatorImportInfo();
        }
    }

    /**
     * 是否校验通过，必须是全部为新增，或者与首次值相等
     */
    private boolean pass(ImportSystemSourceTypeEnum systemsource) {
        if (sourceTypeEnum == null) {
            if (systemsource != ImportSystemSourceTypeEnum.NEW) {
                sourceTypeEnum = systemsource;
            }
            return true;
        }
        // 首次不为空。sourceTypeEnum后续不为空。
        if (systemsource == ImportSystemSourceTypeEnum.BCM) {
            return sourceTypeEnum == ImportSystemSourceTypeEnum.BCM;
        } else if (systemsource == ImportSystemSourceTypeEnum.EPM) {
            return sourceTypeEnum == ImportSystemSourceTypeEnum.EPM;
        } else if (systemsource == ImportSystemSourceTypeEnum.ASSTACT || systemsource == ImportSystemSourceTypeEnum.GL) {
            return sourceTypeEnum == ImportSystemSourceTypeEnum.ASSTACT
                    || sourceTypeEnum == ImportSystemSourceTypeEnum.GL;
        } else {
            return true;
        }
    }

    /**
     * 获取过滤条件
     */
    public List<QFilter> getDimensionQFilters() {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("system", "=", systemPk));
        list.add(new QFilter("id", "not in", allDimensionPks));
        if (ImportSystemSourceTypeEnum.EPM == sourceTypeEnum || ImportSystemSourceTypeEnum.BCM == sourceTypeEnum) {
            // Must run first, because scopeImportDimensions is only filled by generatorImportInfo.
            generatorImportInfo();
            QFilter qFilter = new QFilter("systemsource", "=", ImportSystemSourceTypeEnum.NEW.getCode())
                    .or(new QFilter("systemsource", "=", sourceTypeEnum.getCode())
                            .and("id", "in", scopeImportDimensions));
            list.add(qFilter);
        } else if (ImportSystemSourceTypeEnum.ASSTACT == sourceTypeEnum || ImportSystemSourceTypeEnum.GL == sourceTypeEnum) {
            list.add(new QFilter("systemsource", "in", new Object[]{ImportSystemSourceTypeEnum.ASSTACT.getCode(),
                    ImportSystemSourceTypeEnum.GL.getCode(), ImportSystemSourceTypeEnum.NEW.getCode()}));
        }
        return list;
    }

    /**
     * 获取过滤条件
     */
    public List<QFilter> getMeasureQFilters() {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("system", "=", systemPk));
        list.add(new QFilter("id", "not in", allMeasurePks));
        if (ImportSystemSourceTypeEnum.EPM == sourceTypeEnum || ImportSystemSourceTypeEnum.BCM == sourceTypeEnum) {
            generatorImportInfo();
            QFilter qFilter = new QFilter("systemsource", "=", ImportSystemSourceTypeEnum.NEW.getCode())
                    .or(new QFilter("systemsource", "=", sourceTypeEnum.getCode())
                            .and("id", "in", scopeImportMeasures));
            list.add(qFilter);
        } else if (sourceTypeEnum != null) {
            list.add(new QFilter("systemsource", "in", new Object[]{ImportSystemSourceTypeEnum.ASSTACT.getCode(),
                    ImportSystemSourceTypeEnum.GL.getCode(), ImportSystemSourceTypeEnum.NEW.getCode()}));
        }
        return list;
    }

    /**
     * 改动记得联动validImportDimAndMeasure
     */
    public void generatorImportInfo() {
        if (sourceTypeEnum != ImportSystemSourceTypeEnum.BCM && sourceTypeEnum != ImportSystemSourceTypeEnum.EPM)
            return;

        DynamicObjectCollection importDimensionCollection = FAFDimensionHelper
                .queryDimensionMappingByAnaSystem(systemPk, sourceTypeEnum);
        scopeImportDimensions = new ArrayList<>(importDimensionCollection.size());

        DynamicObjectCollection importMeasureCollection = FAFMeasureHelper.queryMeasureMappingByAnaSystem(systemPk,
                sourceTypeEnum);
        scopeImportMeasures = new ArrayList<>(importMeasureCollection.size());

        // Groups mapping rows by measure id into the list of their "entryimdimnumber" values, one
        // per row, so a measure with three source dimensions gets three entries.
        Map<Long, List<String>> measureMappingDimemsionNum = importMeasureCollection.stream()
                .collect(Collectors.groupingBy(d -> d.getLong("measure"),
                        Collectors.mapping(d -> d.getString("entryimdimnumber"), Collectors.toList())));

        // Holds the source dimension numbers of the first selected measure; every later selected
        // measure is compared with it.
        List<String> measureFormDimensionNums = null;
        for (DynamicObject meaMapping : importMeasureCollection) {
            if (existSourceTypeMeasurePks.contains(meaMapping.getLong("measure"))) {
                if (importModelId == null) {
                    importModelId = meaMapping.getLong("immodel");
                } else if (!Objects.equals(importModelId, meaMapping.getLong("immodel"))) {
                    throw new KDBizException(ResManager.loadKDString("已选维度/度量对应多个来源体系，请重新选择。",
                            "ModelFieldsValidator_4", "macc-faf-business", new Object[0]));
                }
                // 记录度量相同来源维度-也就是首次的
                if (measureFormDimensionNums == null) {
                    measureFormDimensionNums = measureMappingDimemsionNum.get(meaMapping.getLong("measure"));
                } else if (listNotEquals(measureFormDimensionNums,
                        measureMappingDimemsionNum.get(meaMapping.getLong("measure")))) {
                    if (sourceTypeEnum == ImportSystemSourceTypeEnum.BCM) {
                        throw new KDBizException(ResManager.loadKDString("同一合并体系下，所选度量的来源维度需相同，请重新选择。",
                                "ModelFieldsValidator_5", "macc-faf-business", new Object[0]));
                    } else if (sourceTypeEnum == ImportSystemSourceTypeEnum.EPM) {
                        throw new KDBizException(ResManager.loadKDString("同一预算体系下，所选度量的来源维度需相同，请重新选择。",
                                "ModelFieldsValidator_6", "macc-faf-business", new Object[0]));
                    }
                }
            }
        }


        // 校验一致性
        for (DynamicObject dimMapping : importDimensionCollection) {
            if (existSourceTypeDimensionPks.contains(dimMapping.getLong("dimension"))) {
                if (importModelId == null) {
                    importModelId = dimMapping.getLong("immodel");
                } else if (!Objects.equals(importModelId, dimMapping.getLong("immodel"))) {
                    throw new KDBizException(ResManager.loadKDString("已选维度/度量对应多个来源体系，请重新选择。",
                            "ModelFieldsValidator_4", "macc-faf-business", new Object[0]));
                }

            }
        }

        // 收集同一来源体系下可选的未选维度
        for (DynamicObject dimMapping : importDimensionCollection) {
            if (!existSourceTypeDimensionPks.contains(dimMapping.getLong("dimension"))) {
                // When no import model is fixed yet, unselected mappings from every model are
                // gathered.
                if (importModelId == null || Objects.equals(importModelId, dimMapping.getLong("immodel"))) {
                    scopeImportDimensions.add(dimMapping.getLong("dimension"));
                }
            }
        }

        // 收集同一来源体系下可选的未选度量
        for (DynamicObject meaMapping : importMeasureCollection) {
            if (!existSourceTypeMeasurePks.contains(meaMapping.getLong("measure"))) {
                if (importModelId == null || Objects.equals(importModelId, meaMapping.getLong("immodel"))) {
                    scopeImportMeasures.add(meaMapping.getLong("measure"));
                }
            }
        }

    }

    /**
     * Sorts each list and joins it into one string, so the two lists are compared regardless of
     * order.
     */
    private boolean listNotEquals(List<String> list1, List<String> list2) {
        String str1 = list1.stream().sorted().collect(Collectors.joining());
        String str2 = list2.stream().sorted().collect(Collectors.joining());
        return !str1.equals(str2);
    }

    /**
     * 类似于generatorImportInfo只校验
     */
    public List<String> validImportDimAndMeasure() {
        if (sourceTypeEnum != ImportSystemSourceTypeEnum.BCM && sourceTypeEnum != ImportSystemSourceTypeEnum.EPM) {
            return Collections.emptyList();
        }

        DynamicObjectCollection dimC = FAFDimensionHelper.queryDimensionMappingByDimensionIds(
                new ArrayList<>(existSourceTypeDimensionPks), sourceTypeEnum);
        DynamicObjectCollection meaC = FAFMeasureHelper.queryMeasureMappingByMeasureIds(
                new ArrayList<>(existSourceTypeMeasurePks), sourceTypeEnum);

        Set<Long> longSet = new HashSet<>(16);
        if (dimC != null) {
            longSet.addAll(dimC.stream().map(d -> d.getLong("imdimension"))
                    .collect(Collectors.toSet()));
        }

        if (meaC != null) {
            longSet.retainAll(meaC.stream().map(d -> d.getLong("entryimdimension"))
                    .collect(Collectors.toSet()));
        } else {
            // Without measure mappings, no import dimension can be shared, so the result is empty.
            longSet.clear();
        }

        List<String> list = new ArrayList<>(0);
        if (!longSet.isEmpty()) {
            // One name is added per matching mapping row, so the same name can appear more than
            // once.
            for (DynamicObject dimensionMapping : dimC) {
                if (longSet.contains(dimensionMapping.getLong("imdimension")))
                    list.add(dimensionMapping.getString("imdimname"));
            }
        }

        return list;
    }

}
