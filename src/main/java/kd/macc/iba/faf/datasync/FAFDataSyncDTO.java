/*
 * Turns a sync model and its mapping scheme into what one sync run needs to read a source entity:
 * target-to-source field mappings, per-measure conditions, the source select list, typed default
 * values, query filters, and a table of lookups (transFormMap) that fetch extra properties of
 * referenced records by id. The constructor fills these in a fixed order: sub-entry flex items
 * first, then mappings and conditions, then the select list (which rewrites mappings and fills the
 * lookup table), then defaults. It skips all of this for BCM and EPM sources. Later callers read
 * the results through getters, or ask for row metadata, filters and join descriptions.
 * buildNewRowMeta, appendSelectFields and buildPaDataSyncPOJO still change the shared state, so
 * their order of calls matters. Collections are handed out directly, so callers share this
 * object's mutable state.
 */
package kd.macc.iba.faf.datasync;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.algox.FAFJoinLinkInfo;
import kd.macc.iba.faf.datasync.exec.data.DataSyncModel;
import kd.macc.iba.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.iba.faf.datasync.exec.data.DataSyncTransfer;
import kd.macc.iba.faf.datasync.model.MultiClassDimensionInfo;
import kd.macc.iba.faf.datasync.transformer.DateConversionTransFormer;
import kd.macc.iba.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.iba.faf.enums.DataSourceTypeEnum;
import kd.macc.iba.faf.enums.DimensionSelectTypeEnum;
import kd.macc.iba.faf.enums.DimensionTypeEnum;
import kd.macc.iba.faf.enums.SelectTypeEnum;
import kd.macc.iba.faf.enums.TimeTypeEnum;
import kd.macc.iba.faf.helper.EntityMetaHelper;
import kd.macc.iba.faf.helper.FAFDataSourceConfigHelper;
import kd.macc.iba.faf.util.CalculateCondition;
import kd.macc.iba.faf.util.EntityUtils;

/**
 * Built once per model and scheme pair, then read and in places extended by the sync pipeline;
 * instances are not guarded for concurrent use.
 */
public class FAFDataSyncDTO {
    private static final Log logger = LogFactory.getLog(FAFDataSyncDTO.class);
    protected final DynamicObject model;
    protected final Object[] orgIds;
    protected final Object[] periodIds;
    private final String timeType;
    private final Date startDate;
    private final Date endDate;
    /**
     * Keyed by the entity number to look up (before rebuildTansFormMap, sometimes a flex type
     * field or a dimension number). Each inner map goes from a target alias, usually
     * "<dimension>$id", to a comma-joined list of "property as alias" select items on that entity.
     */
    private final Map<String, Map<String, String>> transFormMap = new HashMap<>(10);
    private final DataSyncModel syncModel;
    protected DynamicObject scheme;
    /**
     * Target field number (dimension or measure) to source field path; acquireSelectFieldSet cuts
     * "-property" suffixes off the values and later adds the "$id" entries, and buildNewRowMeta
     * adds multi-class type aliases.
     */
    protected Map<String, String> fieldMappings = new HashMap<>(10);
    /**
     * Measure number to the raw condition text of measures chosen by condition; each text is
     * parsed again by CalculateCondition to widen the select list.
     */
    protected Map<String, String> conditionMap = new HashMap<>(10);
    /**
     * Field expressions for the source query, joined by getSelectFields; entries may carry " as
     * alias".
     */
    protected Set<String> selectFieldSet = new HashSet<>(10);
    /**
     * Dimension constants parsed to the target field's data type, plus measure constants as
     * BigDecimal.
     */
    protected Map<String, Object> defaultValueMap = new HashMap<>(10);
    protected String dataSourceNumber;
    protected String tableNumber_d;
    protected DataSourceTypeEnum entityType;
    protected QFilter[] qFilter;
    /**
     * Aliases of mapped flex-property fields, i.e. the last segment of a two-part flex property
     * path.
     */
    protected Set<String> flexFields = new HashSet<>(10);
    /**
     * Flex item names from "dim_" mappings on BIZVOUCHER sources and from measure conditions; used
     * as an "in" filter on the sub-entry flexfield and to pick keys in rebuildTansFormMap.
     */
    protected Set<String> subEntryFlexSet = new HashSet<>(10);
    /**
     * Flex type fields taken from flex mappings whose field contains "_"; feeds
     * buildGlAssistFilter and the first pass of rebuildTansFormMap.
     */
    protected Set<String> assTypeSet = new HashSet<>(10);
    // 虚拟维度的number
    protected Set<String> virtualDimensions = new HashSet<>(10);
    /**
     * Filled by buildPaDataSyncPOJO (fixed names for voucher sources, derived for TEMPPORARY);
     * null before that call.
     */
    private String entryEntityNumber;
    // "entryEntityNumber_subEntryNumber"
    private String subEntryNumberAlias;

    /**
     * "<dimension>$id" to the source field that holds the referenced id. It is merged into
     * fieldMappings only after the mapping loop, and buildNewRowMeta turns each key into a Long
     * column.
     */
    private Map<String, String> extraIdMap = new HashMap<>(10);

    /**
     * One entry per mapped dimension that has a condition tag, carrying the formula and the
     * renamed fields it reads.
     */
    private List<DimConditionDTO> dimConditionDTOS = new ArrayList<>(10);
    /**
     * Item-class dimensions found in lookups (flag false) or in transfers (flag true); only
     * flag-true entries add columns in buildNewRowMeta.
     */
    private List<MultiClassDimensionInfo> multiClassDimensionInfoList = new ArrayList<>(10);

    /**
     * Sub-entry paths that measure conditions can add; they are removed from the select list after
     * the conditions are parsed, and sub-entry rows are described separately by
     * buildSubEntryRowMeta.
     */
    private Set<String> needRemoveField = new HashSet<>(Arrays.asList("entryentity.subentryentity.flexfield",
            "entryentity.subentryentity.value"));



    /**
     * With a null scheme only the model-derived fields are set, so scheme-reading methods need a
     * non-null scheme. entityType must be assigned before initSubEntryFlexSet, which collects only
     * for BIZVOUCHER. Mappings must exist before acquireSelectFieldSet reads and rewrites them.
     */
    public FAFDataSyncDTO(DynamicObject model, DynamicObject scheme,
                          Object[] orgIds, Object[] periodIds, String timeType, Date startDate, Date endDate) {
        this.model = model;
        this.syncModel = BusinessDynamicObjectFactory.createDataSyncModel(model);
        this.orgIds = orgIds;
        this.periodIds = periodIds;
        this.timeType = timeType;
        this.startDate = startDate;
        this.endDate = endDate;
        if (scheme != null) {
            this.scheme = scheme;
            // dataSourceNumber stays null when the data source has no entity set.
            if (scheme.getDynamicObject("datasource").getDynamicObject("entity_number") != null) {
                dataSourceNumber = scheme.getDynamicObject("datasource").getDynamicObject("entity_number").getString("number");
            }
            entityType = DataSourceTypeEnum.getEnum(scheme.getDynamicObject("datasource").getString("datasource_type"));
            initSubEntryFlexSet(scheme);
            // BCM and EPM sources keep empty mappings, select list and defaults.
            if (entityType != DataSourceTypeEnum.BCM && entityType != DataSourceTypeEnum.EPM) {
                createFieldMappingsAndConditionMap();
                acquireSelectFieldSet();
                buildDefaultMap();
            }
        }
    }

    /**
     * Reads dimension rows with a source field and all measure rows. For dimensions with a
     * condition tag, it also builds a DimConditionDTO and registers the extra lookups its dotted
     * filter fields need.
     */
    private void createFieldMappingsAndConditionMap() {
        // 维度映射
        DynamicObjectCollection dimEntry = scheme.getDynamicObjectCollection("dimensionmapentry");
        // 指标映射
        DynamicObjectCollection measureEntry = scheme.getDynamicObjectCollection("measuremapentry");
        // Collectors.toMap throws IllegalStateException on a repeated key, so each dimension
        // number may appear only once in the scheme.
        Map<String, DynamicObject> dynamicObjectMap = dimEntry.stream().collect(Collectors.toMap(dyn -> dyn.getString("dimension.number"), dyn -> dyn));
        for (DynamicObject dim : dimEntry) {
            String dimField = dim.getString("dimensionfield");
            // Rows without a source field are left to buildDefaultMap.
            if (StringUtils.isNotEmpty(dimField)) {
                String dimensionNumber = dim.getString("dimension.number");
                fieldMappings.put(dimensionNumber, dimField);
                String conditionTag = dim.getString("dimconditionval_tag");
                if (StringUtils.isNotEmpty(conditionTag)) {
                    // The tag holds a JSON FilterCondition. Its formula is built against the
                    // target model entity from the sync model, not against the source entity.
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionTag, FilterCondition.class);
                    CRCondition crCondition = new CRCondition();
                    crCondition.setFilterCondition(filterCondition);
                    String entitynumber = getSyncModel().getEntitynumber();
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entitynumber);
                    String condition = crCondition.buildFullFormula(dataEntityType);
                    DimConditionDTO dimConditionDTO = new DimConditionDTO(condition, dimensionNumber);
                    dimConditionDTOS.add(dimConditionDTO);
                    // Each filter field is mapped to the column name it will carry in the joined
                    // data. A dotted name must start with a dimension number mapped in this
                    // scheme, otherwise conditionDim is null. For example, "dept.name" on a type-1
                    // dimension "dept" registers "name as dept_condition_name" under the
                    // dimension's source entity, keyed by "dept".
                    for (SimpleFilterRow simpleFilterRow : filterCondition.getFilterRow()) {
                        String fieldName = simpleFilterRow.getFieldName();
                        if (fieldName.contains(".")) {
                            String[] split = fieldName.split("\\.");
                            String substring = fieldName.substring(fieldName.indexOf(".") + 1);
                            DynamicObject conditionDim = dynamicObjectMap.get(split[0]);
                            String joinKey = conditionDim.getString("dimension.number");
                            String dimType = conditionDim.getString("dimension.dimensiontype");
                            // Dimension type codes other than "1" and "2" leave the dotted field
                            // out of the DTO's field map.
                            if ("1".equals(dimType)) {
                                String source = conditionDim.getString("dimension.dimensionsource.number");
                                String alias = joinKey + "_condition_" + substring;
                                addTansFormMap(source, joinKey, substring + " as " + alias);
                                dimConditionDTO.addFieldMap(fieldName, alias);
                            } else if ("2".equals(dimType)) {
                                String alias = joinKey + "_condition_" + substring;
                                addTansFormMap("bos_assistantdata_detail", joinKey, substring + " as " + alias);
                                dimConditionDTO.addFieldMap(fieldName, alias);
                            }
                        } else {
                            // Undotted fields keep their own name.
                            dimConditionDTO.addFieldMap(fieldName, fieldName);
                        }
                    }
                }
            }
        }
        // A measure goes into conditionMap or fieldMappings by its select type; measures of other
        // select types are not mapped here.
        for (DynamicObject measure : measureEntry) {
            String selectType = measure.getString("selecttype");
            // 获取指标栏对应的条件
            if (SelectTypeEnum.CONDITION.getCode().equals(selectType)) {
                String condition = measure.getString("condition_tag");
                conditionMap.put(measure.getString("measure.number"), condition);
            } else if (SelectTypeEnum.MEASUREFIELD.getCode().equals(selectType)) {
                fieldMappings.put(measure.getString("measure.number"), measure.getString("measurefield"));
            } else if (SelectTypeEnum.DIMMEASUREFIELD.getCode().equals(selectType)) {
                fieldMappings.put(measure.getString("measure.number"), measure.getString("dimmeasurefield"));
            }
        }

    }

    /**
     * Walks every mapping in one of three ways: flex-property fields, "dim_" fields (sub-entry
     * flex items, never selected directly) and ordinary source fields. A "field-property" value
     * means the referenced record's property: the mapping is cut to the field, and a lookup plus a
     * "$id" entry are recorded. It ends by merging conditions, rebuilding the lookup table and
     * adding the "$id" mappings.
     */
    private void acquireSelectFieldSet() {
        // 增量更新需要的id
        selectFieldSet.add("id");
        MainEntityType billType = EntityMetadataCache.getDataEntityType(dataSourceNumber);
        Map<String, IDataEntityProperty> allFields = billType.getAllFields();
        Map<String, EntityType> allEntities = billType.getAllEntities();
        List<String> flexProperty = null;
        // A null list means no field is treated as a flex property, because matchFlexField returns
        // null.
        flexProperty = EntityMetaHelper.matchFlexProperty(dataSourceNumber);
        if (DataSourceTypeEnum.BIZVOUCHER == entityType) {
            // 获取分录字段,若使用实体类型分录和子分录参与映射或过滤，则查询时只能查其中一个分录字段，因为另外一个分录字段则为null,如：SELECT * FROM CS_AI_JE WHERE entries.id IS NOT NULL OR entryentity.id IS NOT NULL
            selectFieldSet.add("entryentity");
        } else if (DataSourceTypeEnum.VOUCHER == entityType) {
            selectFieldSet.add("entries");
        }
        for (Map.Entry<String, String> entry : fieldMappings.entrySet()) {
            String dimField = entry.getValue();
            String flexField;
            // Example: flex property "entries.asst" selects "entries.asst as asst" (just "asst"
            // for GLBALANCE), and "asst" is added to flexFields.
            if ((flexField = matchFlexField(flexProperty, dimField)) != null) {
                String[] flexFieldSplit = flexField.split("\\.");
                String alias = flexFieldSplit.length == 2 ? flexFieldSplit[1] : flexFieldSplit[0];
                if (DataSourceTypeEnum.GLBALANCE == entityType) {
                    selectFieldSet.add(alias);
                } else {
                    selectFieldSet.add(flexField + " as " + alias);
                }
                flexFields.add(alias);
                // Splits only at the first "_". For "asst_dept-name": the suffix is "dept-name",
                // so field is "dept", the mapping becomes "asst_dept", and key "dept" gets
                // "<dim>$id" -> "name as name_ali_drisuf". Without a "-", the whole value goes
                // into assTypeSet; without a "_", nothing does.
                String[] assTypeSplit = dimField.split("_", 2);
                if (assTypeSplit.length > 1) {
                    String field;
                    if (assTypeSplit[assTypeSplit.length - 1].contains("-")) {
                        field = assTypeSplit[assTypeSplit.length - 1].split("-")[0];
                        String subField = dimField.split("-")[0];
                        fieldMappings.put(entry.getKey(), subField);
                        addTansFormMap(field, entry.getKey() + "$id", createFieldAsAlias(assTypeSplit[assTypeSplit.length - 1].substring(field.length() + 1)));
                        extraIdMap.put(entry.getKey() + "$id", subField);
                    } else {
                        field = dimField;
                    }
                    assTypeSet.add(field);
                }

            } else if (!dimField.startsWith("dim_")) {
                String selectField = dimField;
                // For TEMPPORARY sources, a field under an entity nested below the top entry is
                // prefixed with its ancestors. For example, "sub.qty", where sub's parent is
                // "entry" under the root, becomes "entry.sub.qty". Only the mapping is updated,
                // and continue skips the select list and the "-" handling. A field on a direct
                // entry instead selects that entry collection.
                if (DataSourceTypeEnum.TEMPPORARY == entityType) {
                    String[] fieldSplit = dimField.split("\\.");
                    if (fieldSplit.length > 1 && allEntities.get(fieldSplit[0])!=null && !dataSourceNumber.equals(allEntities.get(fieldSplit[0]).getParent().getName())) {
                        List<String> entityList = new ArrayList<>(8);
                        IDataEntityType parentEntity = allEntities.get(fieldSplit[0]).getParent();
                        while (!dataSourceNumber.equals(parentEntity.getName())) {
                            entityList.add(0, parentEntity.getName());
                            parentEntity = parentEntity.getParent();
                        }
                        entityList.add(dimField);
                        selectField = String.join(".", entityList);
                        fieldMappings.put(entry.getKey(), selectField);
                        continue;
                    } else if (fieldSplit.length > 1 && allEntities.get(fieldSplit[0])!=null && dataSourceNumber.equals(allEntities.get(fieldSplit[0]).getParent().getName())) {
                        selectFieldSet.add(fieldSplit[0]);
                    }
                }

                // The part before the first "-" is the source field to select. Its last segment is
                // looked up by key in the source's fields to find a referenced entity.
                if (selectField.contains("-")) {
                    String field = selectField.split("\\-")[0];
                    selectFieldSet.add(field);
                    fieldMappings.put(entry.getKey(), field);
                    String[] split = field.split("\\.");
                    IDataEntityProperty property = allFields.get(split[split.length - 1]);
                    String baseEntityId = null;
                    if (DataSourceTypeEnum.VOUCHER == entityType || DataSourceTypeEnum.BIZVOUCHER == entityType) {
                        // For voucher sources, comassist1 and comassist2 take their entity from
                        // the first and second comassistentry rows of the sync model's account
                        // table. With no account table, the field stays selected and trimmed, but
                        // no lookup is registered.
                        if (field.contains("comassist1") || field.contains("comassist2")) {
                            Object accountTableId = syncModel.getAccountTableId();
                            if (accountTableId == null) {
                                continue;
                            }
                            DynamicObject accountTable = BusinessDataServiceHelper.loadSingleFromCache(accountTableId, "bd_accounttable");
                            DynamicObjectCollection comassistEntry = accountTable.getDynamicObjectCollection("comassistentry");
                            DynamicObject comassiet = null;
                            if (field.contains("comassist1") && comassistEntry != null && !comassistEntry.isEmpty()) {
                                comassiet = (DynamicObject) comassistEntry.get(0);
                            } else if (field.contains("comassist2") && comassistEntry != null && comassistEntry.size() > 1) {
                                comassiet = (DynamicObject) comassistEntry.get(1);
                            }
                            if (comassiet != null && "1".equals(comassiet.getString("valuesourcetype")) && comassiet.get("valuesource") != null) {
                                baseEntityId = comassiet.getString("valuesource.number");
                            } else if (comassiet != null && "2".equals(comassiet.getString("valuesourcetype"))) {
                                baseEntityId = "bos_assistantdata_detail";
                            }
                        } else if (property instanceof BasedataProp) {
                            baseEntityId = ((BasedataProp) property).getBaseEntityId();
                        }
                    } else if (property instanceof BasedataProp) {
                        baseEntityId = ((BasedataProp) property).getBaseEntityId();
                    }
                    // A lookup is recorded only when a target entity was found. For example,
                    // "customer-name" with base entity E adds key E, "<dim>$id" -> "name as
                    // name_ali_drisuf", and extraIdMap "<dim>$id" -> "customer".
                    if (StringUtils.isNotEmpty(baseEntityId)) {
                        addTansFormMap(baseEntityId, entry.getKey() + "$id", createFieldAsAlias(selectField.substring(field.length() + 1)));
                        extraIdMap.put(entry.getKey() + "$id", field);
                    }
                } else {
                    selectFieldSet.add(selectField);
                }
            } else {
                // "dim_" values add nothing to the select list. For "dim_f1-name" the mapping
                // becomes "dim_f1" and the lookup key is "f1"; rebuildTansFormMap may later
                // replace that key with an entity.
                if (dimField.contains("-")) {
                    String field = dimField.split("\\-")[0];
                    fieldMappings.put(entry.getKey(), field);
                    extraIdMap.put(entry.getKey() + "$id", field);
                    addTansFormMap(field.substring("dim_".length()), entry.getKey() + "$id", createFieldAsAlias(dimField.substring(field.length() + 1)));
                }
            }
        }
        // Measure conditions can read fields not mapped elsewhere, so their properties and
        // sub-entry flex values are added here.
        for (String conditionDesc : conditionMap.values()) {
            CalculateCondition condition = new CalculateCondition(dataSourceNumber, conditionDesc);
            subEntryFlexSet.addAll(condition.GetSubEntryFlexFieldValue());
            // 获取表单showField和showfield辅助项以及过滤字段辅助项
            selectFieldSet.addAll(condition.parseProperty());
        }
        // 清除子分录辅助项和值字段，不参与查询
        selectFieldSet.removeAll(needRemoveField);
        // 如果映射涉及科目辅助属性方案或辅助资料方案则维度字段进行转义获取aliasID字段
        rebuildTansFormMap();
        // 将extraId新增到dimField
        fieldMappings.putAll(extraIdMap);
    }

    /**
     * For TEMPPORARY sources only: finds the entry entity and the sub-entry used by
     * source-dimension mappings and measure fields, and adds both to the select list. When several
     * mappings match, the last one wins. The sub-entry is selected as "entry.sub as entry_sub",
     * and "entry_sub" is kept as subEntryNumberAlias.
     */
    private void SetEntryAndSubEntryNumber() {
        String subEntryNumber = null;
        MainEntityType billType = EntityMetadataCache.getDataEntityType(dataSourceNumber);
        Map<String, IDataEntityProperty> allFields = billType.getAllFields();
        Map<String, EntityType> allEntities = billType.getAllEntities();
        DynamicObjectCollection dimensionMap = scheme.getDynamicObjectCollection("dimensionmapentry");
        DynamicObjectCollection measureEntry = scheme.getDynamicObjectCollection("measuremapentry");
        for (DynamicObject dimension : dimensionMap) {
            String selectType = dimension.getString("dimensionselecttype");
            String dimensionField = null;
            if (DimensionSelectTypeEnum.SOURCE_DIMENSION.getCode().equals(selectType)) {
                dimensionField = dimension.getString("dimensionfield");
            }
            if (dimensionField != null) {
                String[] fieldSplit = dimensionField.split("\\.");
                // A first segment that names a non-root entity sets the entry entity.
                if (allEntities.get(fieldSplit[0]) != null && !allEntities.get(fieldSplit[0]).getName().equals(dataSourceNumber)) {
                    entryEntityNumber = allEntities.get(fieldSplit[0]).getName();
                }
                // A second segment that is a sub-entry sets the sub-entry and its alias from its
                // parent's name.
                if (fieldSplit.length > 1 && allEntities.get(fieldSplit[1]) instanceof SubEntryType) {
                    subEntryNumber = allEntities.get(fieldSplit[1]).getParent().getName() + "." + allEntities.get(fieldSplit[1]).getName() + " as " +
                            allEntities.get(fieldSplit[1]).getParent().getName() + "_" + allEntities.get(fieldSplit[1]).getName();
                    subEntryNumberAlias = allEntities.get(fieldSplit[1]).getParent().getName() + "_" + allEntities.get(fieldSplit[1]).getName();
                }
            }
        }
        for (DynamicObject measure : measureEntry) {
            String selectType = measure.getString("selecttype");
            String measureField = null;
            if (SelectTypeEnum.MEASUREFIELD.getCode().equals(selectType)) {
                measureField = measure.getString("measurefield");
            } else if (SelectTypeEnum.DIMMEASUREFIELD.getCode().equals(selectType)) {
                measureField = measure.getString("dimmeasurefield");
            }
            if (measureField != null) {
                String[] fieldSplit = measureField.split("\\.");
                // Measure fields are resolved by their last segment's key; the owning entity's
                // type decides whether the field is a sub-entry or an entry field.
                if (allFields.get(fieldSplit[fieldSplit.length - 1]) != null) {
                    if (allFields.get(fieldSplit[fieldSplit.length - 1]).getParent() instanceof SubEntryType) {
                        subEntryNumber = allFields.get(fieldSplit[fieldSplit.length - 1]).getParent().getParent().getName() + "." + allFields.get(fieldSplit[fieldSplit.length - 1]).getParent().getName() + " as " +
                                allFields.get(fieldSplit[fieldSplit.length - 1]).getParent().getParent().getName() + "_" + allFields.get(fieldSplit[fieldSplit.length - 1]).getParent().getName();
                        subEntryNumberAlias = allFields.get(fieldSplit[fieldSplit.length - 1]).getParent().getParent().getName() + "_" + allFields.get(fieldSplit[fieldSplit.length - 1]).getParent().getName();
                        continue;
                    } else if (allFields.get(fieldSplit[fieldSplit.length - 1]).getParent() instanceof EntityType && !allFields.get(fieldSplit[fieldSplit.length - 1]).getParent().getName().equals(dataSourceNumber)) {
                        entryEntityNumber = allFields.get(fieldSplit[fieldSplit.length - 1]).getParent().getName();
                    }
                }
            }
        }
        if (StringUtils.isNotBlank(entryEntityNumber)) {
            selectFieldSet.add(entryEntityNumber);
        }
        if (StringUtils.isNotBlank(subEntryNumber)) {
            selectFieldSet.add(subEntryNumber);
        }
    }

    /**
     * Groups measure source fields by depth: 3 when the field's owner is a sub-entry, 2 when it is
     * another entry, 1 otherwise. Fields whose last segment is not a known source field are left
     * out.
     */
    private Map<Integer, Set<String>> getLevelMeasureMap() {
        Map<Integer, Set<String>> levelMeasureMap = new HashMap<>(3);
        MainEntityType billType = EntityMetadataCache.getDataEntityType(dataSourceNumber);
        Map<String, IDataEntityProperty> allFields = billType.getAllFields();
        DynamicObjectCollection measureEntry = scheme.getDynamicObjectCollection("measuremapentry");
        for (DynamicObject measure : measureEntry) {
            String selectType = measure.getString("selecttype");
            String measureField = null;
            if (SelectTypeEnum.MEASUREFIELD.getCode().equals(selectType)) {
                measureField = measure.getString("measurefield");
            } else if (SelectTypeEnum.DIMMEASUREFIELD.getCode().equals(selectType)) {
                measureField = measure.getString("dimmeasurefield");
            }
            if (measureField != null) {
                int level = 1;
                String[] fieldSplit = measureField.split("\\.");
                if (allFields.get(fieldSplit[fieldSplit.length - 1]) != null) {
                    if (allFields.get(fieldSplit[fieldSplit.length - 1]).getParent() instanceof SubEntryType) {
                        level = 3;
                    } else if (allFields.get(fieldSplit[fieldSplit.length - 1]).getParent() instanceof EntityType && !allFields.get(fieldSplit[fieldSplit.length - 1]).getParent().getName().equals(dataSourceNumber)) {
                        level = 2;
                    }
                    addLevelMeasureMap(levelMeasureMap, level, measureField);
                }
            }
        }
        return levelMeasureMap;
    }

    /**
     * The singleton list is copied into a HashSet, so later adds to the same level work.
     */
    private void addLevelMeasureMap(Map<Integer, Set<String>> levelMeasureMap, Integer level, String value) {
        if (levelMeasureMap.get(level) == null) {
            levelMeasureMap.put(level, new HashSet<>(Collections.singletonList(value)));
        } else {
            levelMeasureMap.get(level).add(value);
        }
    }

    /**
     * Defaults apply only to dimensions without a source field and are parsed by the target
     * field's data type, e.g. "100" on a Long field becomes 100L; dates use the yyyy-MM-dd
     * pattern. A value that fails to parse is logged and dropped. Every such dimension must exist
     * as a field in the target entity.
     */
    private void buildDefaultMap() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String entitynumber = syncModel.getEntitynumber();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entitynumber);
        // Row metadata of all target fields, used only to read each dimension's data type.
        RowMeta rowMeta = ORM.create().createRowMeta(dataEntityType.getName(),String.join(",", dataEntityType.getAllFields().keySet()));
        DynamicObjectCollection dimMapEntry = scheme.getDynamicObjectCollection("dimensionmapentry");
        DynamicObjectCollection measureEntry = scheme.getDynamicObjectCollection("measuremapentry");
        for (DynamicObject dimMap : dimMapEntry) {
            if (StringUtils.isEmpty(dimMap.getString("dimensionfield"))) {
                String defaultValue = dimMap.getString("dimdefaultvalue");
                if (StringUtils.isNotEmpty(defaultValue)) {
                    String dimNumber = dimMap.getString("dimension.number");
                    if (DataType.LongType.equals(rowMeta.getField(dimNumber).getDataType())) {
                        try {
                            defaultValueMap.put(dimNumber, Long.parseLong(defaultValue));
                        } catch (NumberFormatException e) {
                            logger.info("NumberFormatException" + dimNumber + e.getMessage());
                        }
                    } else if (DataType.TimestampType.equals(rowMeta.getField(dimNumber).getDataType())) {
                        try {
                            defaultValueMap.put(dimNumber, format.parse(defaultValue));
                        } catch (ParseException e) {
                            logger.info("ParseException" + dimNumber + e.getMessage());
                        }
                    } else if (DataType.IntegerType.equals(rowMeta.getField(dimNumber).getDataType())) {
                        try {
                            defaultValueMap.put(dimNumber, Integer.parseInt(defaultValue));
                        } catch (NumberFormatException e) {
                            logger.info("NumberFormatException" + dimNumber + e.getMessage());
                        }
                    } else {
                        defaultValueMap.put(dimNumber, defaultValue);
                    }
                }
            }
        }
        for (DynamicObject measure : measureEntry) {
            String selectType = measure.getString("selecttype");
            // 指标常量
            if ("2".equals(selectType)) {
                defaultValueMap.put(measure.getString("measure.number"), measure.getBigDecimal("measuredefaultvalue"));
            }
        }
    }

    /**
     * Combines, in order: parameter filters on orgs and dates or periods, the data source's own
     * filter, an account-group filter, and optionally a sub-entry flex filter.
     */
    public QFilter[] buildQFilter(boolean selectSubEntry) {
        List<QFilter> qFilterList = new ArrayList<>(10);
        DataSyncSchema<?> dataSyncSchema = BusinessDynamicObjectFactory.createDataSyncSchema(scheme);
        // Only the DATE time type uses startDate and endDate; any other value filters by
        // periodIds.
        if (TimeTypeEnum.DATE.getCode().equals(timeType)) {
            qFilterList.addAll(dataSyncSchema.getParamsQFilters(orgIds, startDate, endDate));
        } else {
            qFilterList.addAll(dataSyncSchema.getParamsQFilters(orgIds, periodIds));
        }
        long dataSourceId = scheme.getDynamicObject("datasource").getLong("id");
        QFilter dataSourceQFilter = FAFDataSourceConfigHelper.queryOneDataSourceFilterById(dataSourceId);
        if (dataSourceQFilter != null) {
            qFilterList.add(dataSourceQFilter);
        }
        // 匹配科目维度有对应的科目字段
        List<String> flexProperty = EntityMetaHelper.matchFlexProperty(dataSourceNumber);
        String accountFieldNumber = dataSyncSchema.getSyncModel().getAccountFieldNumber();
        // 企业+科目分录的方案增加科目分组的过滤
        DynamicObjectCollection dimMapCollection = scheme.getDynamicObjectCollection("dimensionmapentry");
        for (DynamicObject dimMap : dimMapCollection) {
            DynamicObject dimension = (DynamicObject) dimMap.get("dimension");
            String dimFieldNumber = dimension.getString("number");
            String sourceFieldNumber = dimMap.getString("dimensionfield");
            // Applies only to the dimension that is the model's account field, and only when it
            // maps to a plain source field (not "dim_", not a flex property, no "-"). The source
            // field is then limited to ids of the dimension source whose typefield equals the
            // dimension's group id.
            if (StringUtils.isNotEmpty(sourceFieldNumber)
                    && !sourceFieldNumber.startsWith("dim_")
                    && matchFlexField(flexProperty, sourceFieldNumber) == null
                    && !sourceFieldNumber.contains("-")
                    && Objects.equals(accountFieldNumber, dimFieldNumber)) {

                String typeField = dimension.getString("typefield");
                if (StringUtils.isNotEmpty(typeField)) {
                    List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(dimension.getString("dimensionsource.number"),
                            new QFilter[]{new QFilter(typeField, "=", dimension.get("group.id"))}, null, -1);
                    qFilterList.add(new QFilter(sourceFieldNumber, "in", primaryKeys));
                }

            }
        }

        // 过滤子分录辅助项
        if (selectSubEntry) {
            // Only when the caller reads sub-entries and the source is BIZVOUCHER with known flex
            // items; an empty set adds no filter.
            if (DataSourceTypeEnum.BIZVOUCHER == entityType && !subEntryFlexSet.isEmpty()) {
                qFilterList.add(new QFilter("entryentity.subentryentity.flexfield", "in", subEntryFlexSet));
            }
        }

        return qFilterList.toArray(new QFilter[0]);
    }


    /**
     * 获取子分录的辅助项，用于构造子分录的where的过滤
     * @param scheme 映射方案
     */
    private void initSubEntryFlexSet(DynamicObject scheme) {
        if (scheme == null) return;
        DynamicObjectCollection dimMapCollection = scheme.getDynamicObjectCollection("dimensionmapentry");
        for (DynamicObject dimMap : dimMapCollection) {
            String dimField = dimMap.getString("dimensionfield");
            if (DataSourceTypeEnum.BIZVOUCHER == entityType && StringUtils.isNotEmpty(dimField) && dimField.startsWith("dim_")) {
                // Keeps the text between "dim_" and the first "-", e.g. "dim_f1-name" gives "f1".
                subEntryFlexSet.add(dimField.substring("dim_".length()).split("-")[0]);
            }
        }

        DynamicObjectCollection meaMapCollection = scheme.getDynamicObjectCollection("measuremapentry");
        for (DynamicObject obj : meaMapCollection) {
            String dimField = obj.getString("dimmeasurefield");
            if (DataSourceTypeEnum.BIZVOUCHER == entityType && StringUtils.isNotEmpty(dimField) && dimField.startsWith("dim_")) {
                subEntryFlexSet.add(dimField.substring("dim_".length()).split("-")[0]);
            }
        }

    }

    /**
     * Builds the target row layout: id, sourcebillid, the model's dimensions and measures, then a
     * Long column per "$id" entry, then String type columns for item-class infos flagged as
     * original, then virtual dimensions (select type "A"). fieldSet.add returning false skips
     * names already present. Only flag-true infos from appendSelectFields qualify, so they are
     * included only if that ran first. This call also adds their mappings.
     */
    public RowMeta buildNewRowMeta() {
        DynamicObjectCollection dimensionEntry = model.getDynamicObjectCollection("dimension_entry");
        DynamicObjectCollection measureEntry = model.getDynamicObjectCollection("measure_entry");
        Set<String> fieldSet = new HashSet<>(dimensionEntry.size() + measureEntry.size());
        fieldSet.add("id");
        fieldSet.add("sourcebillid");
        for (DynamicObject dimEntry : dimensionEntry) {
            DynamicObject dim = dimEntry.getDynamicObject("dimension");
            fieldSet.add(dim.getString("number"));
        }
        for (DynamicObject meaEntry : measureEntry) {
            DynamicObject measure = meaEntry.getDynamicObject("measure");
            fieldSet.add(measure.getString("number"));
        }

        RowMeta modelRowMeta = FAFDataSyncUtil.getModelRowMeta(syncModel.getEntitynumber_d(), fieldSet);
        Set<String> extraIdSet = extraIdMap.keySet();
        Field[] fields = modelRowMeta.getFields();
        List<Field> newFieldList = new ArrayList<>(Arrays.asList(fields));
        for (String extraId : extraIdSet) {
            if (fieldSet.add(extraId)) {
                newFieldList.add(new Field(extraId, DataType.LongType));
            }
        }

        for (MultiClassDimensionInfo info : multiClassDimensionInfoList) {
            if (info.isIfOriginalField() && !fieldSet.contains(info.getItemClassTypeAlias())) {
                fieldSet.add(info.getItemClassTypeAlias());
                newFieldList.add(new Field(info.getItemClassTypeAlias(), DataType.StringType));
                fieldMappings.put(info.getItemClassTypeAlias(), info.getItemClassTypeField());
            }
        }

        // 虚拟维度提前创建字段
        DynamicObjectCollection dimEntry = scheme.getDynamicObjectCollection("dimensionmapentry");
        Set<DynamicObject> virtualDimensionObjs = dimEntry.stream().filter(x -> "A".equals(x.getString("dimensionselecttype")))
                .map(x -> x.getDynamicObject("dimension")).collect(Collectors.toSet());
        for (DynamicObject virtualDimensionObj : virtualDimensionObjs) {
            String virtualNumber = virtualDimensionObj.getString("number");
            // Virtual dimension numbers are recorded even when the model already has that column.
            virtualDimensions.add(virtualNumber);
            if (fieldSet.add(virtualNumber)) {
                newFieldList.add(new Field(virtualNumber, FAFDataSyncUtil.getDimensionDataType(DimensionTypeEnum.getEnum(virtualDimensionObj.getInt("dimensiontype")))));
            }
        }

        return new RowMeta(newFieldList.toArray(new Field[0]));
    }

    /**
     * Appends each named field from backRowMeta after rowMeta's fields, with name and alias
     * prefixed by "_". For example, 3 fields plus {"qty"} give 4, the last named "_qty". Every
     * name must exist in backRowMeta.
     */
    public RowMeta addFields(RowMeta rowMeta, RowMeta backRowMeta, Set<String> fieldNames) {
        Field[] fields = rowMeta.getFields();
        Field[] newFields = new Field[fields.length + fieldNames.size()];
        System.arraycopy(fields, 0, newFields, 0, fields.length);
        int index = fields.length;
        for (String fieldName : fieldNames) {
            Field field = backRowMeta.getField(fieldName);
            field.setName("_" + fieldName);
            field.setAlias("_" + fieldName);
            newFields[index] = field;
            index++;
        }
        return new RowMeta(newFields);
    }


    /**
     * Returns the first flex property, in list order, that is a prefix of the field, so "asst"
     * also matches "asst_dept-name".
     */
    private String matchFlexField(List<String> flexFields, String dimField) {
        if (flexFields == null) {
            return null;
        }
        for (String flexfield : flexFields) {
            if (dimField.startsWith(flexfield)) {
                // 匹配到辅助项属性则返回该属性
                return flexfield;
            }
        }
        return null;
    }

    /**
     * Order follows the HashSet, not insertion.
     */
    public String getSelectFields() {
        return String.join(",", selectFieldSet);
    }

    public QFilter[] buildGlAssistFilter() {
        return new QFilter[]{new QFilter("asstype", "in", assTypeSet)};
    }

    /**
     * The source number's prefix picks the type column; any other source gets no filter, as an
     * empty array.
     */
    public QFilter[] buildGlAssistFilter(String sourceNumber, Set<String> assTypeSet) {
        if (sourceNumber.startsWith("gl_assist")) {
            return new QFilter[]{new QFilter("asstype", "in", assTypeSet)};
        } else if (sourceNumber.startsWith("bd_flexauxprop")) {
            return new QFilter[]{new QFilter("auxproptype", "in", assTypeSet)};
        } else {
            return new QFilter[0];
        }
    }

    public Long getModelId() {
        return model.getLong("id");
    }

    public Set<String> getFlexFields() {
        return flexFields;
    }

    /**
     * Sets the entry entity (fixed names for voucher sources, derived for TEMPPORARY) before
     * packaging, so getEntryAndSubEntryNumber is meaningful only after this call. Each period id
     * is cast to Long here, while getPeriodIdSet parses strings.
     */
    public FAFDataSyncPOJO buildPaDataSyncPOJO() {
        Map<Integer, Set<String>> levelMeasureMap = getLevelMeasureMap();
        if (DataSourceTypeEnum.BIZVOUCHER == entityType) {
            entryEntityNumber = "entryentity";
        } else if (DataSourceTypeEnum.VOUCHER == entityType) {
            entryEntityNumber = "entries";
        } else if (DataSourceTypeEnum.TEMPPORARY == entityType) {
            SetEntryAndSubEntryNumber();
        }
        FAFDataSyncPOJO syncPOJO = new FAFDataSyncPOJO(fieldMappings, conditionMap, defaultValueMap, dataSourceNumber,
                flexFields, entryEntityNumber, subEntryFlexSet, scheme.getLong("id"), levelMeasureMap);
        DateConversionTransFormer dateTrans = new DateConversionTransFormer(scheme, Arrays.stream(periodIds).map(o->(Long)o).collect(Collectors.toSet()));
        // Date conversion is attached only when the scheme's transformer names a target field.
        if(StringUtils.isNotEmpty(dateTrans.getTargetField())){
            syncPOJO.setDateConversionFiled(syncModel.getPeriodNumber());
            syncPOJO.setDateTransFormer(dateTrans);
        }
        return syncPOJO;
    }

    /**
     * The link field names are the entity number with a type or value prefix. Entities whose
     * number ends in "txt" get String values, others Long; other prefixes get no link fields.
     */
    public FAFJoinLinkInfo buildGLAssistJoinLinkInfo(String leftField, String entityNumber) {
        FAFJoinLinkInfo link = new FAFJoinLinkInfo();
        link.setEntityName(entityNumber);
        link.setLeftField(leftField);
        link.setRightField("hg");
        if (entityNumber.startsWith("gl_assist")) {
            link.addLinkField("asstype" + entityNumber, DataType.StringType);
            link.addLinkField("assval" + entityNumber, entityNumber.endsWith("txt") ? DataType.StringType : DataType.LongType);
        } else if (entityNumber.startsWith("bd_flexauxprop")) {
            link.addLinkField("auxproptype" + entityNumber, DataType.StringType);
            link.addLinkField("auxpropval" + entityNumber, entityNumber.endsWith("txt") ? DataType.StringType : DataType.LongType);
        }
        return link;
    }


    /**
     * Joins the sub-entry table on entryid and brings in its flexfield and value columns.
     */
    public FAFJoinLinkInfo buildSubEntryJoinLinkInfo(String leftField) {
        FAFJoinLinkInfo link = new FAFJoinLinkInfo();
        link.setEntityName("t_ai_bizvouchersubentry");
        link.setLeftField(leftField);
        link.setRightField("entryid");
        link.addSubLinkField("flexfield", DataType.StringType);
        link.addSubLinkField("value", DataType.StringType);
        return link;
    }

    /**
     * The three columns match the fields joined by buildSubEntryJoinLinkInfo.
     */
    public RowMeta buildSubEntryRowMeta() {
        return new RowMeta(new String[]{"entryid", "flexfield", "value"},
                new DataType[]{DataType.LongType, DataType.StringType, DataType.StringType});
    }

    /**
     * Column types come from ORM metadata for the selected fields. A final column named after the
     * entity number carries the id, typed by the caller.
     */
    public RowMeta buildSubEntryRowMeta(String entityNumber, Set<String> selectFieldSet, DataType idDataType) {
        RowMeta rowMeta = ORM.create().createRowMeta(entityNumber,String.join(",", selectFieldSet));
        List<String> fields = new ArrayList<>(selectFieldSet.size() + 1);
        List<DataType> dataTypeList = new ArrayList<>(selectFieldSet.size() + 1);
        for (String s : selectFieldSet) {
            fields.add(s);
            dataTypeList.add(rowMeta.getField(s).getDataType());
        }
        fields.add(entityNumber);
        dataTypeList.add(idDataType);
        return new RowMeta(fields.toArray(new String[0]), dataTypeList.toArray(new DataType[0]));
    }

    public DynamicObject getModel() {
        return model;
    }

    public String getDataSourceNumber() {
        return dataSourceNumber;
    }

    public DataSourceTypeEnum getEntityType() {
        return entityType;
    }

    public String getTableNumber_d() {
        return "t_" + syncModel.getEntitynumber_d();
    }

    /**
     * Parses toString, so Long or String ids both work.
     */
    public Set<Long> getOrgIdSet() {
        return Arrays.stream(orgIds).map(x->Long.parseLong(x.toString())).collect(Collectors.toSet());
    }

    public Set<Long> getPeriodIdSet(){
        return Arrays.stream(periodIds).map(x->Long.parseLong(x.toString())).collect(Collectors.toSet());
    }

    public DynamicObject getScheme() {
        return scheme;
    }

    public Set<String> getSelectFieldSet() {
        return selectFieldSet;
    }

    public Object[] getOrgIds() {
        return orgIds;
    }

    public Object[] getPeriodIds() {
        return periodIds;
    }

    public Map<String, String> getFieldMappings() {
        return fieldMappings;
    }

    public Map<String, String> getConditionMap() {
        return conditionMap;
    }

    public Map<String, Object> getDefaultValueMap() {
        return defaultValueMap;
    }

    public QFilter[] getqFilter() {
        return qFilter;
    }

    public Set<String> getSubEntryFlexSet() {
        return subEntryFlexSet;
    }

    public String getTimeType() {
        return timeType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Set<String> getAssTypeSet() {
        return assTypeSet;
    }

    /**
     * Only BCM sources read the synctype flag from their data source config; all others return
     * false.
     */
    public boolean getSyncType() {
        if (entityType == DataSourceTypeEnum.BCM) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("iba_datasourceconfig", "synctype", new QFilter("id", "=", scheme.get("datasource_id")).toArray());
            return dynamicObject.getBoolean("synctype");
        }
        return false;
    }

    // 转义影响到连接key的字段
    public void addTansFormMap(String key, String sourceNumber, String propertyNumber) {
        if (transFormMap.get(key) == null) {
            HashMap<String, String> propertyMap = new HashMap<>(5);
            propertyMap.put(sourceNumber, propertyNumber);
            transFormMap.put(key, propertyMap);
        } else {
            Map<String, String> sourcePropertyMap = transFormMap.get(key);
            if (StringUtils.isNotEmpty(sourcePropertyMap.get(sourceNumber))) {
                boolean exist = Arrays.asList(sourcePropertyMap.get(sourceNumber).split(",")).contains(propertyNumber);
                if (exist) {
                    return;
                }
                sourcePropertyMap.put(sourceNumber, sourcePropertyMap.get(sourceNumber) + "," + propertyNumber);
            } else {
                sourcePropertyMap.put(sourceNumber, propertyNumber);
            }
        }
    }

    public Map<String, Map<String, String>> getTransFormMap() {
        return transFormMap;
    }

    public List<DimConditionDTO> getDimConditionDTOS() {
        return dimConditionDTOS;
    }

    // 判断是否需要获取多级对象id字段和科目的映射或者全映射的方式需要获取多级对象id字段
    public void rebuildTansFormMap() {
        Set<String> assTypeKeys = new HashSet<>(transFormMap.keySet());
        assTypeKeys.retainAll(assTypeSet);
        if (!assTypeKeys.isEmpty()) {
            // Only flex properties whose valuetype is "1" or "2" are rewritten; other keys stay as
            // they are.
            DynamicObjectCollection query = QueryServiceHelper.query("bos_flex_property", "flexfield, valuesource",
                    new QFilter[]{new QFilter("flexfield", "in", assTypeKeys).and("valuetype", "in", new String[]{"1", "2"})});
            for (DynamicObject dyn : query) {
                String entity = dyn.getString("valuesource");
                Map<String, String> propertyMap = transFormMap.get(dyn.getString("flexfield"));
                if (transFormMap.containsKey(entity)) {
                    transFormMap.get(entity).putAll(propertyMap);
                } else {
                    transFormMap.put(entity, propertyMap);
                }
                transFormMap.remove(dyn.getString("flexfield"));
            }
        }
        Set<String> aiAssType = new HashSet<>(transFormMap.keySet());
        aiAssType.retainAll(subEntryFlexSet);
        if (!aiAssType.isEmpty()) {
            // Second pass for sub-entry flex items: datatype "1" uses the value source entity, any
            // other returned type uses bos_assistantdata_detail.
            DynamicObjectCollection query = QueryServiceHelper.query("ai_asstacttype", "flexfiled, datatype, valuesource",
                    new QFilter[]{new QFilter("flexfiled", "in", aiAssType).and("datatype", "in", new String[]{"1", "2"})});
            for (DynamicObject dyn : query) {
                String entity = dyn.getString("valuesource");
                Map<String, String> propertyMap = transFormMap.get(dyn.getString("flexfiled"));
                String dataType = dyn.getString("datatype");
                String key;
                if ("1".equals(dataType)) {
                    key = entity;
                } else {
                    key = "bos_assistantdata_detail";
                }
                if (transFormMap.containsKey(key)) {
                    transFormMap.get(key).putAll(propertyMap);
                } else {
                    transFormMap.put(key, propertyMap);
                }
                transFormMap.remove(dyn.getString("flexfiled"));
            }
        }
        // By now every key must be an entity number with metadata, since its fields are loaded.
        for (Map.Entry<String, Map<String, String>> targtSourceEntry : transFormMap.entrySet()) {
            String entityNumber = targtSourceEntry.getKey();
            Map<String, String> targetSource = targtSourceEntry.getValue();
            Map<String, IDataEntityProperty> allFields = EntityMetadataCache.getDataEntityType(entityNumber).getAllFields();
            for (Map.Entry<String, String> entry : targetSource.entrySet()) {
                String targetAlias = entry.getKey();
                String propName = entry.getValue().split(" as ")[0].trim();
                // For a dotted property, the first segment must be a BasedataProp of the lookup
                // entity, and the second is checked on its base entity.
                if (propName.contains(".")) {
                    String[] split = propName.split("\\.");
                    String baseEntityId = ((BasedataProp) allFields.get(split[0])).getBaseEntityId();
                    Map<String, IDataEntityProperty> baseEntityProps = EntityMetadataCache.getDataEntityType(baseEntityId).getAllFields();
                    if (baseEntityProps.get(split[1]) instanceof ItemClassProp && targetAlias.contains("$id")) {
                        // Drops the three-character "$id" suffix, e.g. "dept$id" gives "dept".
                        String dimensionName = targetAlias.substring(0, targetAlias.length() - 3);
                        String dimensionEntity = getDimensionEntityName(dimensionName);
                        ItemClassTypeProp typeProp = EntityUtils.getItemClassTypeProp((ItemClassProp) baseEntityProps.get(split[1]));
                        if (dimensionEntity != null && typeProp != null) {
                            String typeField = split[0] + "." + typeProp.getName();
                            // Recorded with flag false, so buildNewRowMeta adds no column for it.
                            // The type field keeps the dotted prefix of the property.
                            multiClassDimensionInfoList.add(new MultiClassDimensionInfo(targetAlias, dimensionEntity, entityNumber + "itemClassType" + typeField, typeField, entityNumber, false));
                        }
                    }
                } else {
                    if (allFields.get(propName) instanceof ItemClassProp && targetAlias.contains("$id")) {
                        String dimensionName = targetAlias.substring(0, targetAlias.length() - 3);
                        String dimensionEntity = getDimensionEntityName(dimensionName);
                        ItemClassTypeProp typeProp = EntityUtils.getItemClassTypeProp((ItemClassProp) allFields.get(propName));
                        if (dimensionEntity != null && typeProp != null) {
                            String typeField = typeProp.getName();
                            multiClassDimensionInfoList.add(new MultiClassDimensionInfo(targetAlias, dimensionEntity, entityNumber + "itemClassType" + typeField, typeField, entityNumber, false));
                        }
                    }
                }
            }
        }
    }


    /**
     * Example: "name" becomes "name as name_ali_drisuf".
     */
    public String createFieldAsAlias(String selectField) {
        return selectField + " as " + selectField + "_ali_drisuf";
    }

    /**
     * A transfer with a type property name adds that property to the select list and records a
     * flag-true item-class info. Transfer type "7" adds every measure field of its column-to-row
     * settings.
     */
    public void appendSelectFields(List<DataSyncTransfer> dataTransfers) {
        for (DataSyncTransfer transfer : dataTransfers) {
            if (StringUtils.isNotEmpty(transfer.getSourceFieldTypePropName())) {
                selectFieldSet.add(transfer.getSourceFieldTypePropName());
                multiClassDimensionInfoList.add(new MultiClassDimensionInfo(transfer.getFieldName(), transfer.getTargetFieldEntityname(), transfer.getSourceFieldTypePropName() + "$" + dataSourceNumber, transfer.getSourceFieldTypePropName(), dataSourceNumber, true));
            } else if ("7".equals(transfer.getTransferType())) {
                selectFieldSet.addAll(transfer.getCol2RowDTO().getAllMeasureFields());
            }
        }

    }

    public List<MultiClassDimensionInfo> getMultiClassDimensionInfoList() {
        return multiClassDimensionInfoList;
    }

    /**
     * Rebuilds the number-to-dimension map on each call. The dimension must be mapped in the
     * scheme; only type "1" returns its source id, others return null.
     */
    public String getDimensionEntityName(String dimensionNumber) {
        DynamicObjectCollection dimEntry = scheme.getDynamicObjectCollection("dimensionmapentry");
        Map<String, DynamicObject> dynamicObjectMap = dimEntry.stream().collect(Collectors.toMap(dyn -> dyn.getString("dimension.number"), dyn -> dyn.getDynamicObject("dimension")));
        DynamicObject dimension = dynamicObjectMap.get(dimensionNumber);
        if ("1".equals(dimension.getString("dimensiontype"))) {
            return dimension.getString("dimensionsource.id");
        }
        return null;
    }

    public DataSyncModel getSyncModel() {
        return syncModel;
    }

    public  Set<String>  getVirtualDimensions(){
        return virtualDimensions;
    }

    /**
     * Prefers the sub-entry alias, then the entry entity, otherwise null; both are set only by
     * buildPaDataSyncPOJO.
     */
    public String getEntryAndSubEntryNumber() {
        if (StringUtils.isNotBlank(subEntryNumberAlias)) {
            return subEntryNumberAlias;
        }
        if (StringUtils.isNotBlank(entryEntityNumber)) {
            return entryEntityNumber;
        }
        return null;
    }
}
