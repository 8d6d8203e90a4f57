/*
 * Sync schema for a BCM data source. Construction keeps the dimension and measure mappings whose
 * systemsource is "2" and wraps them as BcmSyncDimension and BcmSyncMeasure objects. The accessors
 * expose these wrappers keyed by local number, by BCM dimension number and, for measures, by
 * member combination, for use by the executor. getInputs expands the org, period and scenario
 * parameters into lists of API requests. All requests share one row meta, built lazily, that lists
 * every source dimension as a string followed by a decimal amount field.
 */
package kd.macc.iba.faf.datasync.exec.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.datasource.dynamic.BcmDataSource;
import kd.macc.iba.faf.datasource.dynamic.DataSource;
import kd.macc.iba.faf.datasync.exec.data.DataSync;
import kd.macc.iba.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.iba.faf.datasync.exec.data.DataSyncModel;
import kd.macc.iba.faf.datasync.exec.data.DataSyncParams;
import kd.macc.iba.faf.datasync.exec.input.bcm.BCMCustomizedInput;
import kd.macc.iba.faf.datasync.exec.input.bcm.BcmApiFilter;
import kd.macc.iba.faf.datasync.exec.input.bcm.BcmApiRequest;
import kd.macc.iba.faf.enums.DimensionSelectTypeEnum;

public class BcmSyncSchema extends NoEntitySyncSchema<BcmDataSource> {

    private static final long serialVersionUID = -2294932806082469384L;

    private final List<BcmSyncDimension> bcmDimensions = new ArrayList<>();
    private final List<BcmSyncMeasure> bcmMeasures = new ArrayList<>();

    public BcmSyncSchema(DynamicObject schemaDynamic, DataSyncModel syncModel, DataSource dataSource) {
        super(schemaDynamic, syncModel, dataSource);
        this.initRefInfo();
    }

    private void initRefInfo() {
        //维度
        Map<Object, DynamicObject> collect = getDimensionMapEntry().stream().filter(entry -> StringUtils.equals("2", entry.getDynamicObject("dimension").getString("systemsource"))).collect(Collectors.toMap(entry -> entry.getDynamicObject("dimension").getPkValue(), entry -> entry));

        QFilter qfilter = new QFilter("dimension", "in", collect.keySet());
        try (DataSet dataSet = ORM.create().queryDataSet("BcmSyncDimension.new", "iba_cmdimmapping", "dimension,cmmodel,cmdimension,cmdimnumber,membermodel", qfilter.toArray())) {
            for (Row next : dataSet) {
                Object pkvalue = next.get("dimension");
                // The query filters on collect's key set, so every returned row finds its entry
                // here.
                DynamicObject entry = collect.get(pkvalue);
                DynamicObject dimension = entry.getDynamicObject("dimension");
                BcmSyncDimension syncDimension = new BcmSyncDimension(dimension);
                syncDimension.setSourceNumber(next.getString("cmdimnumber"));
                syncDimension.setCmmodel(next.getLong("cmmodel"));
                syncDimension.setsDimensionId(next.getLong("cmdimension"));
                syncDimension.setsDimensionEntityname(next.getString("membermodel"));
                syncDimension.setSelectType(entry.getString("dimensionselecttype"));
                bcmDimensions.add(syncDimension);
            }
        }
        // Each selected dimension needs exactly one row in iba_cmdimmapping. For example, three
        // dimensions with only two mapping rows, or with four, throw here.
        if (bcmDimensions.size() != collect.size()) {
            throw new KDBizException("import dimension setting not match size.");
        }
        // 度量
        for (DynamicObject entry : getMeasureMapEntry()) {
            DynamicObject measure = entry.getDynamicObject("measure");
            if (StringUtils.equals("2", measure.getString("systemsource"))) {
                bcmMeasures.add(new BcmSyncMeasure(measure));
            }
        }
    }

    public List<BcmSyncDimension> getBcmDimensions() {
        return bcmDimensions;
    }

    public List<BcmSyncMeasure> getBcmMeasures() {
        return bcmMeasures;
    }

    @Override
    protected Map<String, DataSyncDimension> getXSyncDimensionMap() {
        // Keyed by local number, so two dimensions with the same number make toMap throw.
        return bcmDimensions.stream().collect(Collectors.toMap(DataSync::getNumber, d -> d));
    }

    public String[] getImportDimionsions() {
        return bcmDimensions.stream().map(DataSyncDimension::getSourceNumber).toArray(String[]::new);
    }

    public Map<String, BcmSyncDimension> getImportDimionsionMap() {
        // Keyed by BCM dimension number. Two local dimensions mapped to the same BCM dimension
        // throw IllegalStateException.
        return bcmDimensions.stream().collect(Collectors.toMap(DataSyncDimension::getSourceNumber, o -> o));
    }

    /**
     * Key is a measure's dimension-to-member map and the value is its local number. Two measures
     * with an identical member combination throw IllegalStateException.
     */
    public Map<Map<String, String>, String> getImportMeasureMap() {
        return bcmMeasures.stream().collect(Collectors.toMap(BcmSyncMeasure::getMembersMap, DataSync::getNumber));
    }

    @Override
    public List<List<Input>> getInputs(DataSyncParams syncParams) {
        List<List<Input>> inputList = new ArrayList<>();
        List<Object> entityList = mappingOrgParams(syncParams.getOrgIdSet());
        List<Map<String, Object>> periodList = mappingPeriodParams(syncParams.getPeriodIdSet());
        List<String> scenarioMembers = ((BcmDataSource) getDataSource()).getScenarioMembers();

        for (Object entity : entityList) {
            for (Map<String, Object> period : periodList) {
                for (String scenarioMember : scenarioMembers) {
                    List<Input> inputs = new ArrayList<>();
                    for (BcmSyncMeasure bcmMeasure : bcmMeasures) {
                        BcmApiRequest request = new BcmApiRequest();
                        request.setDataSourceNumber(getDataSource().getNumber());
                        request.setModelNum(getDataSource().getModelNum());
                        // 固定维度
                        Map<String, String> fixDim = new LinkedHashMap<>(4);
                        fixDim.put("Year", String.valueOf(period.get("Year")));
                        fixDim.put("Period", String.valueOf(period.get("Period")));
                        fixDim.put("Scenario", scenarioMember);
                        request.setFixDim(fixDim);
                        BcmApiFilter entityFilter = new BcmApiFilter("Entity", "10");
                        // The check sits inside the measure loop, so a null entity skips every
                        // measure and an empty list is still added for that period and scenario.
                        if (entity == null) {
                            continue;
                        }
                        entityFilter.getVal().add(String.valueOf(entity));
                        request.getFilters().add(entityFilter);

                        // Measure filters come first and data source filters are appended after
                        // them; see getSchemaFilters.
                        request.getFilters().addAll(getSchemaFilters(bcmMeasure));
                        // Requests rejected by valid() are dropped silently instead of failing the
                        // sync.
                        if (request.valid()) {
                            inputs.add(new BCMCustomizedInput(getSourceRowMeta(), request));
                        }
                    }
                    inputList.add(inputs);
                }
            }
        }
        return inputList;
    }

    /**
     * 组织映射
     */
    private List<Object> mappingOrgParams(Set<Long> orgIdSet) {
        String fieldNumber = syncModel.getOrgNumber();
        List<Map<String, Object>> mapList = mappingParams(fieldNumber, orgIdSet);
        if (mapList != null) {
            // Each mapped row's "Entity" value is kept and duplicates are removed, so several orgs
            // mapped to one entity cause only one request.
            return mapList.stream().map(stringMap -> stringMap.get("Entity")).distinct().collect(Collectors.toList());
        }
        // A null mapping list means no org mapping is configured, which is treated as fatal.
        throw new KDBizException(ResManager.loadKDString("必要维度“组织”没有配置映射关系。", "BcmSyncSchema_0", "macc-faf-business", new Object[0]));
    }

    /**
     * 期间映射
     */
    private List<Map<String, Object>> mappingPeriodParams(Set<Long> periodIdSet) {
        String fieldNumber = syncModel.getPeriodNumber();
        List<Map<String, Object>> mapList = mappingParams(fieldNumber, periodIdSet);
        if (mapList != null) {
            // Each map must carry "Year" and "Period", which getInputs reads. A missing key
            // becomes the string "null" through String.valueOf.
            return mapList;
        }
        throw new KDBizException(ResManager.loadKDString("必要维度“期间”没有配置映射关系。", "BcmSyncSchema_1", "macc-faf-business", new Object[0]));
    }

    /**
     * A data source filter is added only when an equal filter is not already among the measure's
     * filters, so the measure's filters take precedence.
     */
    private List<BcmApiFilter> getSchemaFilters(BcmSyncMeasure bcmMeasure) {
        Set<BcmApiFilter> measureFilters = bcmMeasure.getFilters();
        ArrayList<BcmApiFilter> list = new ArrayList<>(measureFilters);
        List<BcmApiFilter> datasourcefilters = ((BcmDataSource) getDataSource()).getFilters();
        for (BcmApiFilter datasourcefilter : datasourcefilters) {
            if (!measureFilters.contains(datasourcefilter)) {
                list.add(datasourcefilter);
            }
        }
        return list;
    }

    private RowMeta getSourceRowMeta() {
        // sourceRowMeta is inherited and built once, then shared by every input this schema
        // creates.
        if (sourceRowMeta == null) {
            generatorSourceRowMeta();
        }
        return sourceRowMeta;
    }

    /**
     * Field order is the data source's dimension order followed by _faf_FMoney. For example,
     * dimensions [Entity, Account] give Entity and Account as strings and then _faf_FMoney as
     * BigDecimal. The executor excludes BigDecimal fields from its grouping keys.
     */
    private void generatorSourceRowMeta() {
        BcmDataSource dataSource = getDataSource();
        List<String> allSourceDimensions = dataSource.getAllSourceDimensions();
        List<Field> list = new ArrayList<>(allSourceDimensions.size() + 1);
        for (String sourceDimension : allSourceDimensions) {
            list.add(new Field(sourceDimension, DataType.StringType));
        }
        list.add(new Field("_faf_FMoney", DataType.BigDecimalType));
        sourceRowMeta = new RowMeta(list.toArray(list.toArray(new Field[0])));
    }

    public boolean getSynctype() {
        return getDynamic().getBoolean("synctype");
    }

    @Override
    public List<ComboItem> getDimSelectTypeComboItems() {
        return Arrays.asList(DimensionSelectTypeEnum.SOURCE_DIMENSION.toComboItem(),
                DimensionSelectTypeEnum.MAPPING.toComboItem(),
                DimensionSelectTypeEnum.CONSTANT.toComboItem(),
                DimensionSelectTypeEnum.MAPPING_DIM.toComboItem());
    }

}
