/*
 * Builds the data-sync plan for one schema record by turning its dimension and measure entries
 * into lookups, query filters and transfer rules, with subclasses supplying the actual inputs. The
 * constructor keeps the schema's dimension and measure map entries and the data source cast to the
 * subclass's type. Dimensions, mappings and transfers are built lazily on first access and cached
 * in fields, and building the mapping map itself builds the dimension map first. Query filters are
 * derived from the organization and period parameters by way of those mappings. Validation methods
 * check that the data source agrees with the model's import settings.
 */
package kd.macc.iba.faf.datasync.exec.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.algox.XSQLBuilder;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.datasource.dynamic.BcmDataSource;
import kd.macc.iba.faf.datasource.dynamic.DataSource;
import kd.macc.iba.faf.datasource.dynamic.EntityDataSource;
import kd.macc.iba.faf.datasource.dynamic.EpmDataSource;
import kd.macc.iba.faf.datasource.dynamic.FlexSourceField;
import kd.macc.iba.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.iba.faf.datasync.model.Col2RowDTO;
import kd.macc.iba.faf.enums.DataSourceTypeEnum;
import kd.macc.iba.faf.enums.DimensionSelectTypeEnum;
import kd.macc.iba.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.iba.faf.enums.SelectTypeEnum;
import kd.macc.iba.faf.enums.TimeTypeEnum;
import kd.macc.iba.faf.util.CalculateCondition;

/**
 * Base for schema executors bound to one kind of data source; subclasses supply field matching,
 * measure fields and the input lists, while this class derives dimensions, mappings, filters and
 * transfers from the schema entries.
 */
public abstract class  DataSyncSchema<T extends DataSource> extends  DataSync{

    private static final long serialVersionUID = 6424260831306194599L;
    /**
     * Analysis model the schema targets; it supplies the organization and period dimension numbers
     * and the system id used in every filter built here.
     */
    protected final DataSyncModel syncModel;

    /**
     * Dimension map entries of the schema; each row carries a dimension, its select type, default
     * value, source field and optional mapping relationship.
     */
    private final DynamicObjectCollection dEntry;

    /**
     * Measure map entries of the schema; each row carries a measure, its select type and the
     * field, constant or condition text for that type.
     */
    private final DynamicObjectCollection mEntry;
    private final T dataSource;

    /**
     * Source measure fields gathered as a side effect of getDataTransfers for measures of select
     * type "3" on non-BCM sources; it stays empty until that method has run, and insertion order
     * is kept.
     */
    private final Set<String> sourceMeasures = new LinkedHashSet<String>();

    /**
     * Lazy cache filled by getSyncDimensionMap, keyed by dimension number in insertion order.
     */
    protected Map<String, DataSyncDimension> syncDimensionMap;
    /**
     * key=dimension number,value= Mapping
     */
    protected Map<String, DataSyncMapping> syncMappingMap;

    protected RowMeta sourceRowMeta;

    /**
     * Lazy cache of transfer rules built once by getDataTransfers; getCol2RowMeasureField reads it
     * directly.
     */
    private List<DataSyncTransfer> transfers;
    /**
     * 匹配模式：propertyName属性名称；  number 编码
     */
    private String matchModel = "";

    /**
     * Lazy cache of dimensions built from every dimension entry, in entry order, by
     * getSettingSyncDimensionList.
     */
    private List<DataSyncDimension> dataSyncDimensions;

    public DataSyncSchema(DynamicObject schemaDynamic, DataSyncModel syncModel, DataSource dataSource) {
        super(schemaDynamic);
        this.syncModel = syncModel;
        try{
            // A data source that the cast rejects is reported as a business exception rather than
            // a raw cast failure.
            this.dataSource = (T) FAFUtils.cast(dataSource);
        }catch (Exception exception){
            throw new KDBizException("data sync schema datasource type is mot match.");
        }

        this.dEntry = schemaDynamic.getDynamicObjectCollection("dimensionmapentry");
        this.mEntry = schemaDynamic.getDynamicObjectCollection("measuremapentry");
    }

    public T getDataSource() {
        return dataSource;
    }


    public DataSyncModel getSyncModel() {
        return syncModel;
    }

    public DynamicObjectCollection getDimensionMapEntry() {
        return dEntry;
    }

    public DynamicObjectCollection getMeasureMapEntry() {
        return mEntry;
    }


    /**
     * Builds the mapping map on first use; later calls return the same cached map.
     */
    protected Map<String, DataSyncMapping> getSyncMappingMap(){
        if(syncMappingMap == null){
            generatorSyncMapping();
        }
        return syncMappingMap;
    }

    protected void generatorSyncMapping(){
        // Only entries whose dimension select type is "2" get a mapping, so lookups for any other
        // dimension number return null.
        syncMappingMap = new HashMap<>();
        for (DynamicObject entry : getDimensionMapEntry()) {
            if (StringUtils.equals("2", entry.getString("dimensionselecttype"))) {
                String number = entry.getString("dimension.number");
                DynamicObject dynamicMapping = entry.getDynamicObject("mappingrelationship");
                if(dynamicMapping == null){
                    // A select-type "2" entry with no mapping relationship stops the build here,
                    // so a partly filled map is left in the field.
                    throw new KDBizException(String.format(ResManager.loadKDString("目标维度（名称：%s）映射关系不能为空。", "DataSyncSchema_0", "macc-faf-business", new Object[0]), number));
                }

                DataSyncMapping syncMapping = new DataSyncMapping(dynamicMapping, number);

                DynamicObjectCollection sourcedim = dynamicMapping.getDynamicObjectCollection("sourcedim");
                List<DataSyncDimension> sourceDimensions = new ArrayList<>(sourcedim.size());
                for (DynamicObject dynamicObject : sourcedim) {
                    DynamicObject fbasedataid = dynamicObject.getDynamicObject("fbasedataid");
                    // Reuses the already configured sync dimension when its number is known, so
                    // source field settings match the transfers; calling this forces the dimension
                    // map to be built first.
                    DataSyncDimension syncDimension = getSyncDimensionMap().get(fbasedataid.getString("number"));
                    if(syncDimension != null){
                        sourceDimensions.add(syncDimension);
                    }else{
                        // Source dimensions not configured on the schema are created fresh from
                        // their primary key and keep the order of the mapping's source list.
                        sourceDimensions.add(BusinessDynamicObjectFactory.createDataSyncDimension(fbasedataid.getPkValue()));
                    }
                }
                syncMapping.setSourceDimensions(sourceDimensions);
                syncMappingMap.put(number, syncMapping);
            }
        }
    }

    /**
     * 扩展维度，执行器定义
     * @return
     */
    protected Map<String, DataSyncDimension> getXSyncDimensionMap(){
        // Subclasses override this to add executor-defined dimensions; entries returned here take
        // precedence over schema entries with the same number in getSyncDimensionMap.
        return Collections.emptyMap();
    }



    /**
     * 选用类型维度
     * @return syncDimensions
     */
    public List<DataSyncDimension> getSettingSyncDimensionList() {
        // Returns the cached list when it exists, so the source property and flex field below are
        // resolved only once per schema instance.
        if (this.dataSyncDimensions != null)
            return this.dataSyncDimensions;
        dataSyncDimensions = new ArrayList<>();
        for (DynamicObject entry : getDimensionMapEntry()) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            DataSyncDimension syncDimension = BusinessDynamicObjectFactory.createDataSyncDimension(dimension.getPkValue());
            syncDimension.setSelectType(entry.getString("dimensionselecttype"));
            syncDimension.setDefaultValue(entry.getString("dimdefaultvalue"));
            String dimensionfield = entry.getString("dimensionfield");
            syncDimension.setDimensionfield(dimensionfield);
            // 源字段属性名称
            DataSource dsource = getDataSource();

            // Only entity sources resolve a field property and flex fields; other source kinds
            // keep the dimension as the factory and entry setters left it.
            if (dsource instanceof EntityDataSource) {
                EntityDataSource dataSource = (EntityDataSource) dsource;
                IDataEntityProperty sourceProp = dataSource.getFieldType(syncDimension.getSourceNumber());
                syncDimension.setSourceProperty(sourceProp);
                // When the source field is a flex field, only the first entry of the returned map
                // is used, and its key replaces the source number, so later filters and transfers
                // use the flex key.
                Map<String, FlexSourceField> flexField = dataSource.getFlexField(syncDimension.getSourceNumber());
                Set<Map.Entry<String, FlexSourceField>> entries = flexField.entrySet();
                Iterator<Map.Entry<String, FlexSourceField>> iterator = entries.iterator();
                if (iterator.hasNext()) {
                    Map.Entry<String, FlexSourceField> next = iterator.next();
                    syncDimension.setSourceNumber(next.getKey());
                    syncDimension.setSourceFlexField(next.getValue());
                }
            }

            dataSyncDimensions.add(syncDimension);

        }

        return dataSyncDimensions;
    }

    public Map<String, DataSyncDimension> getSyncDimensionMap() {
        // Built once: extension dimensions are inserted first, then schema dimensions whose number
        // is not yet present, so for a duplicate number the extension (or the earlier entry) wins.
        if (syncDimensionMap == null) {
            this.syncDimensionMap = new LinkedHashMap<>();
            this.syncDimensionMap.putAll(getXSyncDimensionMap());

            List<DataSyncDimension> dimensionList = getSettingSyncDimensionList();

            for (DataSyncDimension syncDimension : dimensionList) {

                if(!this.syncDimensionMap.containsKey(syncDimension.getNumber())){
                    this.syncDimensionMap.put(syncDimension.getNumber(), syncDimension);
                }
            }


        }
        return syncDimensionMap;
    }

    public Map<String, DataSyncDimension> getFlexDataSyncDimensionMap(){

        // Indexes flex-backed dimensions by source number joined to flex field name, for example
        // "assgrp" plus "0001" gives "assgrp0001"; if two dimensions produce the same key the
        // first one kept by the merge function wins.
        return getSyncDimensionMap().values().stream()
                .filter(dataSyncDimension -> dataSyncDimension.getFlexField() != null)
                .collect(Collectors.toMap(new Function<DataSyncDimension, String>() {
                    @Override
                    public String apply(DataSyncDimension dataSyncDimension) {
                        return dataSyncDimension.getSourceNumber() + dataSyncDimension.getFlexField().getFlexfield();
                    }
                }, dataSyncDimension -> dataSyncDimension, (o, o2) -> o));
    }



    public Map<String, OrmInput> getFlexFieldOrmInput(String flexNumber) {
        // Builds one ORM input per form that backs flex fields under the given flex property name,
        // keyed by form number.
        Map<String, OrmInput> ormInputMap = new HashMap<>(4);

        Map<String, Set<String>> flexFormFieldMap = new HashMap<>(2);

        Map<String, DataSyncDimension> dimensionMap = getSyncDimensionMap();

        // Groups the flex field names by their form number, for example two dimensions on form
        // "gl_assist" with fields A and B give gl_assist -> {A, B}; dimensions whose flex property
        // name differs from flexNumber are skipped.
        for (DataSyncDimension value : dimensionMap.values()) {
            FlexSourceField flexField = value.getFlexField();
            if(flexField != null && flexField.getProp() != null && flexNumber.equals(flexField.getProp().getName())){
                String formNumber = flexField.getFormNumber();
                if(flexFormFieldMap.get(formNumber) == null) {
                    flexFormFieldMap.put(formNumber, new HashSet<>(Collections.singleton(flexField.getFlexfield())));
                }else {
                    flexFormFieldMap.get(formNumber).add(flexField.getFlexfield());
                }
            }
        }

        for (Map.Entry<String, Set<String>> entry : flexFormFieldMap.entrySet()) {
            String formNumber = entry.getKey();

            // Each input selects the grouping columns for that form and filters the type column to
            // the collected field names; getSelectFiled and buildtFilter throw for forms outside
            // the two supported prefixes.
            OrmInput ormInput = new OrmInput("kd.fi.pa.datasync.GlBalanceSchemaExec." + formNumber, formNumber,
                    getSelectFiled(formNumber),
                    buildtFilter(formNumber, entry.getValue()));
            ormInputMap.put(formNumber, ormInput);
        }

        return ormInputMap;
    }

    /**
     * 取出组织维度对应数据源字段
     *
     * @return 组织源字段
     */
    public String getSourceOrgNumber() {
        // The model's organization dimension must be present in the dimension map; its source
        // field is what the organization parameter filters on.
        Map<String, DataSyncDimension> dimensionMap = getSyncDimensionMap();
        DataSyncDimension syncDimension = dimensionMap.get(syncModel.getOrgNumber());
        return syncDimension.getSourceNumber();
    }

    /**
     * 维度参数映射
     *
     * @param fieldNumber 目标维度源字段编码
     * @return 映射后的源维度值，无映射时为null
     */
    public List<Map<String, Object>> mappingParams(String fieldNumber, Set<Long> idSet) {
        // Delegates to the mapping of the given dimension number; null means that dimension has no
        // select-type "2" mapping, unlike an empty list returned by the mapping itself.
        Map<String, DataSyncMapping> shipDynamicMap = getSyncMappingMap();
        DataSyncMapping syncMapping = shipDynamicMap.get(fieldNumber);
        if(syncMapping != null) {
            return syncMapping.mappingParams(fieldNumber,idSet);
        }
        return null;
    }

    public List<QFilter> getParamsQFilters(DataSyncParams params){
        // A date time type filters the period dimension by a date range, and any other time type
        // filters by period ids.
        if(TimeTypeEnum.DATE.getCode().equals(params.getTimeType())){
            return getParamsQFilters(params.getOrgIdSet(), params.getStartDate(), params.getEndDate());
        }
        return getParamsQFilters(params.getOrgIdSet(), params.getPeriodIdSet());
    }

    /**
     *
     * @param orgIds 组织参数
     * @param periodIds 期间参数
     * @return
     */
    public List<QFilter> getParamsQFilters(Object[] orgIds, Object[] periodIds) {

        // Every element must be a Long or the cast fails; duplicate ids collapse in the set.
        Set<Long> orgIdSet = Arrays.stream(orgIds).map(o -> (Long)o).collect(Collectors.toSet());
        Set<Long> periodIdSet= Arrays.stream(periodIds).map(o -> (Long)o).collect(Collectors.toSet());

        return getParamsQFilters(orgIdSet, periodIdSet);
    }

    /**
     *
     * @param orgIds 组织参数
     * @return
     */
    public List<QFilter> getParamsQFilters(Object[] orgIds, Date startDate, Date endDate) {

        // Elements of orgIds must be Long values; the dates pass through unchanged.
        Set<Long> orgIdSet = Arrays.stream(orgIds).map(o -> (Long)o).collect(Collectors.toSet());

        return getParamsQFilters(orgIdSet, startDate, endDate);
    }

    /**
     * 日期
     * @param orgIdSet
     * @param startDate
     * @param endDate
     * @return
     */
    public List<QFilter> getParamsQFilters(Set<Long> orgIdSet, Date startDate, Date endDate){
        List<QFilter> list = new ArrayList<>();
        // The organization filter always comes first and is built through the mapping if the
        // organization dimension has one.
        list.add(mappingParamsQFilter(syncModel.getOrgNumber(), orgIdSet));

        // The period dimension's source field is filtered directly, without mapping; it must exist
        // when either date is given.
        DataSyncDimension periodDimension = getSyncDimensionMap().get(syncModel.getPeriodNumber());
        if(startDate != null){
            // Start is inclusive and end exclusive, so a range of Jan 1 to Feb 1 covers all of
            // January; a null date drops that bound.
            list.add(new QFilter(periodDimension.getSourceNumber(), ">=", startDate));
        }
        if(endDate != null){
            list.add(new QFilter(periodDimension.getSourceNumber(), "<", endDate));
        }
        return list;
    }

    /***
     *
     * @param orgIdSet 组织参数
     * @param periodIdSet 期间参数
     * @return
     */
    public List<QFilter> getParamsQFilters(Set<Long> orgIdSet, Set<Long> periodIdSet) {
        List<QFilter> list = new ArrayList<>();
        // The organization filter is added first in every path.
        list.add(mappingParamsQFilter(syncModel.getOrgNumber(), orgIdSet));
        T source = getDataSource();
        String entityNumber = source.getEntityNumber();
        // When the source names an entity and the period dimension can build its own filter for
        // the ids, that filter replaces the mapped period filter and the method returns early.
        if(StringUtils.isNotEmpty(entityNumber)){
            String periodNumber = syncModel.getPeriodNumber();
            DataSyncDimension periodSync = getSyncDimensionMap().get(periodNumber);
            QFilter qFilter= periodSync.getQFilter(periodIdSet);
            if(qFilter != null){
                list.add(qFilter);
                return list;
            }
        }


        // Otherwise the period ids go through the same mapping or direct "in" filter used for
        // organizations.
        list.add(mappingParamsQFilter(syncModel.getPeriodNumber(), periodIdSet));
        return list;

    }

    private QFilter mappingParamsQFilter(String fieldNumber, Set<Long> idSet){
        // Without a mapping the ids are used as-is against the dimension's source field, so the
        // dimension must exist in the map.
        DataSyncMapping syncMapping = getSyncMappingMap().get(fieldNumber);
        if (syncMapping == null) {
            DataSyncDimension dimension = getSyncDimensionMap().get(fieldNumber);
            return new QFilter(dimension.getSourceNumber(), "in", idSet);
        }

        List<Map<String, Object>> mapList = syncMapping.mappingParams(fieldNumber,idSet);
        List<DataSyncDimension> dimensions = syncMapping.getSourceDimensions();
        // A mapping that yields no source values or has no source dimensions would otherwise
        // produce an empty or null filter, so it is reported as a business error.
        if(mapList == null || mapList.isEmpty() || dimensions.isEmpty()){
            throw new KDBizException(String.format(ResManager.loadKDString("维度（编号：%s）取数参数没有映射到任何源维度值。", "DataSyncSchema_1", "macc-faf-business", new Object[0]), fieldNumber));
        }
        // With one source dimension the mapped values collapse into one "in" filter, for example
        // rows {org:1},{org:3} give org in {1,3}.
        if(dimensions.size() == 1){
            DataSyncDimension dimension = dimensions.get(0);
            Set<Object> set = new HashSet<>(mapList.size());
            for (Map<String, Object> objectMap : mapList) {
                set.add(objectMap.get(dimension.getSourceNumber()));
            }

            return new QFilter(dimension.getSourceNumber(), "in", set);
        }

        // With several source dimensions each mapped row becomes an AND of equalities and rows are
        // ORed, for example rows {a:1,b:2} and {a:3,b:4} give (a=1 and b=2) or (a=3 and b=4); the
        // return values of and/or are not kept, so the first filter object carries the whole
        // expression.
        QFilter orQfilter = null;
        for (Map<String, Object> objectMap : mapList) {
            QFilter andQfilter = null;
            for (DataSyncDimension dimension : dimensions) {
                QFilter temp = new QFilter(dimension.getSourceNumber(), "=", objectMap.get(dimension.getSourceNumber()));
                if(andQfilter == null){
                    andQfilter = temp;
                }else {
                    andQfilter.and(temp);
                }
            }
            if(orQfilter == null) {
                orQfilter = andQfilter;
            }else{
                orQfilter.or(andQfilter);
            }
        }

        return orQfilter;
    }

    /**
     * 取数转换
     *
     * @return DataSyncTransfers
     */
    public List<DataSyncTransfer> getDataTransfers() {
        // Built once; the source measure set is filled only during this first build.
        if (transfers != null) return transfers;

        Collection<DataSyncDimension> values = getSyncDimensionMap().values();
        // 维度和度量
        this.transfers = new ArrayList<>(values.size() + getMeasureMapEntry().size());

        for (DataSyncDimension syncDimension : values) {

            DataSyncTransfer syncTransfer = syncDimension.createSyncTransfer();

            // Mapped dimensions take their source fields and source-to-target lookup from the
            // mapping built for the same number.
            if(Objects.equals(syncDimension.getSelectType(), "2")){
                String dimensionNumber = syncDimension.getNumber();
                DataSyncMapping syncMapping = getSyncMappingMap().get(dimensionNumber);
                syncTransfer.setSourceFields(syncMapping.getSourceFields());
                syncTransfer.setS_sourceToTarget(syncMapping.getS_sourceToTarget());
            }else if(Objects.equals(syncDimension.getSelectType(), "6")){
                String refField = syncDimension.getSourceRefField();
                String entityname = getSourceRefFieldEntityname(syncDimension);
                syncTransfer.setSourceRefField(refField);
                syncTransfer.setSourceRefFieldEntityname(entityname);
            }

            transfers.add(syncTransfer);

        }

        for (DynamicObject entry : getMeasureMapEntry()) {

            DynamicObject measure = entry.getDynamicObject("measure");
            String measureNumber = measure.getString("number");
            String selecttype = entry.getString("selecttype");
            // Every measure transfer carries BigDecimal values; the select type decides the
            // transfer type, and an unknown select type leaves the transfer type unset but still
            // adds the transfer.
            DataSyncTransfer syncTransfer = new DataSyncTransfer(measureNumber, DataType.BigDecimalType);
            // Select type "3" reads a source field (transfer type "1"); BCM sources use the
            // measure number itself as the field and are not recorded in sourceMeasures.
            if ("3".equals(selecttype)) {
                syncTransfer.setTransferType("1");
                DataSource dataSource = getDataSource();
                if(dataSource instanceof BcmDataSource){
                    syncTransfer.setSourceFieldName(measureNumber);
                }else{
                    String measurefield = entry.getString("measurefield");
                    syncTransfer.setSourceFieldName(measurefield);
                    sourceMeasures.add(measurefield);
                }

            } else if ("4".equals(selecttype)) {
                syncTransfer.setTransferType("1");
                String dimmeasurefield = entry.getString("dimmeasurefield");
                syncTransfer.setSourceFieldName(dimmeasurefield);
            } else if ("2".equals(selecttype)) {
                syncTransfer.setTransferType("3");
                syncTransfer.setValue(entry.getBigDecimal("measuredefaultvalue"));
            } else if ("1".equals(selecttype)) {
                syncTransfer.setTransferType("4");
                String conditionString = entry.getString("condition_tag");

                CalculateCondition condition = new CalculateCondition(getDataSource().getEntityNumber(), conditionString);
                Set<String> propertys = condition.parseProperty();

                syncTransfer.setSourceFields(new ArrayList<String>(propertys));
                syncTransfer.setDataSourceEntityNumber(getDataSource().getEntityNumber());
                syncTransfer.setCondition(conditionString);
            } else if("5".equals(selecttype)){
                String col2RowValue = entry.getString("condition_tag");
                Col2RowDTO col2RowDTO = new Col2RowDTO(col2RowValue);
                syncTransfer.setTransferType("7");
                syncTransfer.setCol2RowDTO(col2RowDTO);
            }
            transfers.add(syncTransfer);
        }

        return transfers;
    }

    /**
     * 角行列取数度量字段
     * @return
     */
    public Set<String> getCol2RowMeasureField(){
        // Reads the cached transfers, so getDataTransfers must have run first; only type "7"
        // transfers contribute, and duplicate fields across them appear once.
        Set<String> result = new HashSet<>(10);
        for (DataSyncTransfer transfer : transfers) {
            if("7".equals(transfer.getTransferType())){
                Col2RowDTO col2RowDTO = transfer.getCol2RowDTO();
                List<String> allMeasureFields = col2RowDTO.getAllMeasureFields();
                result.addAll(allMeasureFields);
            }
        }
        return result;
    }

    /**
     * 源引用字段的实体名称；
     * @return
     */
    protected String getSourceRefFieldEntityname(DataSyncDimension syncDimension){
        // Subclasses can override this to resolve the entity differently; by default the
        // dimension's own value is returned.
        return syncDimension.getSourceRefFieldEntityname();
    }

    public Set<String> getSourceMeasures() {
        return this.sourceMeasures;
    }


    /**
     * 插入明细的XSQLBuild
     * @return XSQLBuilder
     */
    public XSQLBuilder buildXSQLBuilderInsertDetail(RowMeta rowMeta) {

        // The target entity for the detail insert is the data source's entity number.
        return syncModel.buildXSQLBuilderInsertDetail(rowMeta, getDataSource().getEntityNumber());
    }

    public String getMatchModel() {
        return matchModel;
    }

    public void setMatchModel(String matchModel) {
        this.matchModel = matchModel;
    }


    public abstract Map<String, String> matchFields(Object obj);

    public Map<String, String> getMeasureFields(){
        // Maps each combo item's value to its caption text, kept in the order the subclass returns
        // them; a repeated value keeps its first position but takes the last caption.
        List<ComboItem> comboItems = matchMeasureFields();
        Map<String, String> map = new LinkedHashMap<>(comboItems.size());
        for (ComboItem comboItem : comboItems) {
            map.put(comboItem.getValue(), comboItem.getCaption().toString());
        }
        return map;
    }

    /**
     * 源度量字段在执行器范围内做定义
     *
     * @return 源度量字段
     */
    public abstract List<ComboItem> matchMeasureFields();

    public abstract Object matchMeasureField(Object obj);


    public abstract List<List<Input>> getInputs(DataSyncParams params);

    public String getSelectFiled( String formNumber ) {
        // Both supported forms share the grouping column "hg" and differ only in their type and
        // value columns; any other prefix is rejected.
        if (formNumber.startsWith("bd_flexauxprop")) {
            return "hg, auxproptype, auxpropval";
        } else if (formNumber.startsWith("gl_assist")) {
            return "hg, asstype, assval";
        }
        throw new KDBizException("not support formNumber " + formNumber);
    }

    public QFilter[] buildtFilter( String formNumber, Set<String> assTypeSet) {
        // Filters on the same type column that getSelectFiled selects for the form, so the two
        // must change together.
        if (formNumber.startsWith("bd_flexauxprop")) {
            return new QFilter[]{new QFilter("auxproptype", "in", assTypeSet)};
        } else if (formNumber.startsWith("gl_assist")) {
            return new QFilter[]{new QFilter("asstype", "in", assTypeSet)};
        }
        throw new KDBizException("not support formNumber " + formNumber);
    }




    /**
     * 非prop 使用
     *
     * @param dimensionPkvalue
     * @return
     */
    public Set<Long> matchMapping( Long dimensionPkvalue) {
        // Returns ids of the system's mapping relationships that target the given dimension; the
        // filter on target dimension is applied in memory over all of the system's relationships.
        Set<Long> set = new HashSet<>();
        QFilter qFilter = new QFilter("anasystem", "=", syncModel.getSystemId());
        DataSet dataSet = QueryServiceHelper.queryDataSet("faf.sync.data","iba_mappingrelationship", "id,targetdim.fbasedataid.id",
                qFilter.toArray(),null);
        // The dataset is closed by try-with-resources; one relationship with several target
        // dimensions yields several rows, and the set removes repeats.
        try( dataSet ){
            for (Row row : dataSet) {
                Long dimPk = row.getLong("targetdim.fbasedataid.id");
                if (Objects.equals(dimensionPkvalue, dimPk)) {
                    set.add(row.getLong("id"));
                }
            }
        }

        return set;
    }


    public Set<Long> matchGlBalanceMapping( Long dimensionPkvalue) {
        // Same first step as matchMapping, collecting relationship ids that target the given
        // dimension.
        Set<Long> set = new HashSet<>();
        QFilter qFilter = new QFilter("anasystem", "=", syncModel.getSystemId());
        DataSet dataSet = QueryServiceHelper.queryDataSet("faf.sync.data","iba_mappingrelationship", "id,targetdim.fbasedataid.id, sourcedim.fbasedataid.id",
                qFilter.toArray(),null);
        // The dataset is closed by try-with-resources before the relationships are loaded.
        try( dataSet ){
            for (Row row : dataSet) {
                Long dimPk = row.getLong("targetdim.fbasedataid.id");
                if (Objects.equals(dimensionPkvalue, dimPk)) {
                    set.add(row.getLong("id"));
                }
            }
        }

        Set<Long> result = new HashSet<>(10);
        Map<Long, Long> resultMap = new HashMap<Long, Long>(10);
        Map<Object, DynamicObject> mappingRelationShip = BusinessDataServiceHelper.loadFromCache(set.toArray(new Object[0]), "iba_mappingrelationship");
        for (Map.Entry<Object, DynamicObject> entry : mappingRelationShip.entrySet()) {
            DynamicObject value = entry.getValue();
            DynamicObjectCollection sourceDims = value.getDynamicObjectCollection("sourcedim");
            DynamicObjectCollection targetDims = value.getDynamicObjectCollection("targetdim");

            // Only one-to-one relationships are kept, keyed by their source dimension id; a later
            // relationship with the same source dimension replaces an earlier one.
            if (sourceDims.size() == 1 && targetDims.size() == 1) {
                resultMap.put(sourceDims.get(0).getLong("fbasedataid_id"), value.getLong("id"));
            }
        }

        Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache(resultMap.keySet().toArray(new Object[0]), "iba_dimension");

        for (Map.Entry<Object, DynamicObject> entry : dimensionMap.entrySet()) {
            DynamicObject value = entry.getValue();
            // Keeps relationships whose source dimension comes from the period base data, for
            // example relationship 10 with source dimension 5 sourced from bd_period gives {10}.
            if ("bd_period".equals(value.getString("dimensionsource.number"))) {
                result.add(resultMap.get(value.getLong("id")));
            }
        }

        return result;
    }

    /**
     *  不在sync中的,数据源类型
     * @return
     */
    public QFilter matchDataSources() {
        // 已经有的维度，输入维度
        Set<Long> exsitIdList = new HashSet<>();
        Set<String> exsitEntityNumber = new HashSet<>();

        QFilter qFilter = new QFilter("id", "not in", exsitIdList).and("entity_number", "not in", exsitEntityNumber);

        // Sources of the inventory period balance type are excluded when the model's period field
        // is not based on bd_period.
        DynamicObject periodField = getSyncModel().getPeriodField();
        if(!Objects.equals("bd_period", periodField.getString("dimensionsource_id"))){
            qFilter.and(new QFilter("datasource_type", "!=", DataSourceTypeEnum.INV_PERIODBALANCE.getCode()));
        }


        return qFilter;
    }

    public void validModelMatchDataSource(){
        Map<String, Object> importInfo = getSyncModel().getImportInfo();
        // Models without import information skip the check, and so do sources whose type has no
        // import system mapping.
        if(importInfo == null || importInfo.isEmpty()) return;
        T source = getDataSource();
        ImportSystemSourceTypeEnum importTypeEnum = source.getType().getImportSystemSourceTypeEnum();
        if (importTypeEnum == null) {
            return;
        }
        // When the import types match, BCM sources must also share the import system id; EPM
        // sources must share it and also contain every imported dimension and measure, and other
        // source types pass.
        if (Objects.equals(importInfo.get("importType"), importTypeEnum)) {
            if (source instanceof BcmDataSource) {
                if (Objects.equals(((BcmDataSource) source).getImportSystemId(), importInfo.get("importSystemId"))) return;
                throw new KDBizException(ResManager.loadKDString("数据源和分析模型中的维度/度量的导入来源系统不一致，请重新选择。", "DataSyncSchema_2", "macc-faf-business", new Object[0]));
            } else if (source instanceof EpmDataSource) {
                if (!Objects.equals(((EpmDataSource) source).getImportSystemId(), importInfo.get("importSystemId"))) {
                    throw new KDBizException(ResManager.loadKDString("数据源和分析模型中的维度/度量的导入来源系统不一致，请重新选择。", "DataSyncSchema_2", "macc-faf-business", new Object[0]));
                }
                validModelImportDimensionAllinDataSource(importInfo);
            }
        } else {
            // Any mismatch of import type is rejected with the same message as a mismatched system
            // id.
            throw new KDBizException(ResManager.loadKDString("数据源和分析模型中的维度/度量的导入来源系统不一致，请重新选择。", "DataSyncSchema_2", "macc-faf-business", new Object[0]));
        }
    }

    private void validModelImportDimensionAllinDataSource(Map<String, Object> importInfo) {

        T source = getDataSource();

        if (source instanceof EpmDataSource) {
            // Both lists are read from the import info and must be present, since they are
            // iterated without a null check.
            List<DynamicObject> importdimensionLinkList = (List<DynamicObject>)importInfo.get("importdimensionLinkList");
            List<DynamicObject> importMeasurenLinkList = (List<DynamicObject>) importInfo.get("importMeasurenLinkList");

            Map<Long, String> idToNameMap = new HashMap<>();

            for (DynamicObject dimMapping : importdimensionLinkList) {
                // Dimension and measure ids share one id-to-name map, and the first name seen for
                // an id is kept.
                idToNameMap.computeIfAbsent(dimMapping.getLong("imdimension"), k -> dimMapping.getString("imdimname"));
            }
            // 度量
            for (DynamicObject meaMapping : importMeasurenLinkList) {
                idToNameMap.computeIfAbsent(meaMapping.getLong("entryimdimension"), k -> meaMapping.getString("entryimdimname"));
            }
            Set<Long> allEpmDimensionIds = ((EpmDataSource)source).getAllEpmDimensionIds();

            // 分析模型的维度在数据源中排除后，剩下的就是不存在的
            Set<Long> longSet = idToNameMap.keySet();
            // Removing through the key set view also removes entries from the map, leaving only
            // the ids missing from the data source, for example {1:A, 2:B} minus {1} leaves B to
            // report.
            longSet.removeAll(allEpmDimensionIds);
            if(!CollectionUtils.isEmpty(longSet)){
                // Missing names are joined with a full-width comma to match the surrounding
                // message text.
                String join = StringUtils.join(longSet.stream().map(idToNameMap::get).toArray(), "，");
                // 分析模型包含的预算维度“{name}”在数据源中不存在，请修改分析模型。
                throw new KDBizException(String.format(ResManager.loadKDString("分析模型包含的预算维度“%s”在数据源中不存在，请修改分析模型。", "DataSyncSchema_3", "macc-faf-business", new Object[0]), join));
            }

        }
    }

    public List<ComboItem> getSelectTypeComboItems(){

        // Offers the measure select types in this display order.
        return Arrays.asList(SelectTypeEnum.CONDITION.toComboItem(), SelectTypeEnum.MEASUREFIELD.toComboItem(),
                SelectTypeEnum.COL2ROW.toComboItem(), SelectTypeEnum.CONSTANT.toComboItem());
    }

    /**
     * 目标维度映射标准；  不同于度量的选取
     * @return
     */
    public List<ComboItem> getDimSelectTypeComboItems(){

        // Dimension select types, including direct mapping and mapping by dimension, differ from
        // the measure choices.
        return Arrays.asList(DimensionSelectTypeEnum.SOURCE_DIMENSION.toComboItem(), DimensionSelectTypeEnum.MAPPING.toComboItem(),
                DimensionSelectTypeEnum.COL2ROW.toComboItem(), DimensionSelectTypeEnum.CONSTANT.toComboItem(), DimensionSelectTypeEnum.MAPPING_DIM.toComboItem());
    }

    /**
     * 所有由维度映射定义的 维度
     * @return Set id
     */
    public Set<Long> getAllMappingSourceDimension(){
        // Collects every source dimension id of every mapping relationship on the schema, whatever
        // the entry's select type, kept in first-seen order without repeats.
        LinkedHashSet<Long> set = new LinkedHashSet<>();

        DynamicObjectCollection dimensionMapEntry = getDimensionMapEntry();
        for (DynamicObject entry : dimensionMapEntry) {
            DynamicObject dynamicMapping = entry.getDynamicObject("mappingrelationship");
            // Entries without a mapping relationship contribute nothing.
            if(dynamicMapping == null) continue;
            DynamicObjectCollection sourcedim = dynamicMapping.getDynamicObjectCollection("sourcedim");
            for (DynamicObject dynamicObject : sourcedim) {
                set.add(dynamicObject.getLong("fbasedataid_id"));
            }
        }

        return set;
    }

}
