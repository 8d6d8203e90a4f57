/*
 * Holds everything needed to run one data service query: the source kind and model or index id,
 * the entity to query, the selected fields with their display names and types, the group,
 * aggregate and sort settings, and a QFilter. buildDataServiceQueryDTO reads a data service
 * DynamicObject and fills all of these. initQFilter can then be called with runtime parameters to
 * AND organisation, period or date conditions onto the stored filter. getOrderBys and
 * getGroupFields turn the stored settings into the sort text and grouping field array that a
 * caller passes on. validateModelTable and getModelId check a data service in a form view and show
 * tip notifications when the model or index is missing.
 */
package kd.macc.iba.dataservice;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.macc.iba.enums.DataServiceTypeEnum;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.iba.faf.datasync.exec.data.DataSyncModel;
import kd.macc.iba.faf.designer.model.IndexModelBusinessDynamic;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;

public class DataServiceQueryDTO implements Serializable {

    private static final long serialVersionUID = 7495881166590877536L;

    private final static Log logger = LogFactory.getLog(DataServiceQueryDTO.class);

    private Long dataServiceId;

    /**
     * Id of the analysis model, FAS index or index model, depending on dataSource; it is set only
     * by the branch whose reference is filled.
     */
    private Long modelOrIndexId;

    /**
     * Set only for source "1" whose FAS index has category "0"; it holds that index's model id.
     */
    private Long fasModelId;

    /**
     * Source kind code; the shown code handles "0" (analysismodel), "1" (fasindex) and "2"
     * (indexmodel).
     */
    private String dataSource;

    /**
     * Stays empty when the source's reference is missing, and for source "1" unless the FAS index
     * has category "0".
     */
    private String entityNumber;

    private Long systemId;

    private List<String> fieldNumberList = new ArrayList<>(10);

    /**
     * First path segments of dotted field numbers, e.g. "entry.amount" gives "entry";
     * getFieldEntityIdSet adds "id" to this set on every call.
     */
    private Set<String> fieldEntityIdSet = new HashSet<>(10);

    /**
     * Field number to display name, falling back to fieldname when displayname is blank.
     */
    private Map<String,String> fieldNameMap = new HashMap<>(10);

    /**
     * Holds only fields whose datatype differs from originaldatatype, each mapped to the
     * DataServiceTypeEnum of its new code.
     */
    private Map<String, DataServiceTypeEnum> changeFieldTypeMap=new HashMap<>(10);

    /**
     * Every field number to its datatype code, whether changed or not.
     */
    private Map<String, String> fieldTypeMap=new HashMap<>(10);

    /**
     * 分组字段集合
     */
    private final List<String> groupByFieldList = new ArrayList<>(10);

    /**
     *  聚合字段集合
     */
    private final Map<String, String> aggregateMap = new LinkedHashMap<>(10);

    /**
     * Every non-blank group entry field in entry order, whatever its effect code; getOrderBys and
     * the field entity id set depend on it.
     */
    private List<String> groupAndAggregateFieldList  = new ArrayList<>(10);

    /**
     * 排序字段集合
     */
    private final Map<String, String> sortMap = new LinkedHashMap<>(10);

    // 过滤条件
    private QFilter qFilter;

    Map<String, Object> mixParams;

    public void addGroupByField(String fieldNumber) {
        groupByFieldList.add(fieldNumber);
    }

    /**
     * A repeated field number replaces the earlier aggregate type but keeps its first position.
     */
    public void addAggregate(String fieldNumber, String aggregateType) {
        aggregateMap.put(fieldNumber, aggregateType);
    }

    /**
     * Sort type "0" later renders as asc and any other value as desc; a repeated field keeps its
     * first position with the latest type.
     */
    public void addSort(String fieldNumber, String sortType) {
        sortMap.put(fieldNumber, sortType);
    }

    public void setFieldNumberList(List<String> fieldNumberList) {
        this.fieldNumberList = fieldNumberList;
    }
    public List<String> getFieldNumberList() {
        return fieldNumberList;
    }

    public List<String> getGroupByFieldList() {
        return groupByFieldList;
    }

    public Map<String,String> getAggregateMap(){return aggregateMap;}

    public Map<String,String> getSortMap(){return sortMap;}

    public QFilter getqFilter() {
        return qFilter;
    }

    public void setqFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Map<String, String> getFieldNameMap() {
        return fieldNameMap;
    }

    public void setFieldNameMap(Map<String, String> fieldNameMap) {
        this.fieldNameMap = fieldNameMap;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public Long getDataServiceId() {
        return dataServiceId;
    }

    public void setDataServiceId(Long dataServiceId) {
        this.dataServiceId = dataServiceId;
    }

    public Long getModelOrIndexId() {
        return modelOrIndexId;
    }

    public void setModelOrIndexId(Long modelOrIndexId) {
        this.modelOrIndexId = modelOrIndexId;
    }

    public List<String> getGroupAndAggregateFieldList() {
        return groupAndAggregateFieldList;
    }

    public void setGroupAndAggregateFieldList(List<String> groupAndAggregateFieldList) {
        this.groupAndAggregateFieldList = groupAndAggregateFieldList;
    }

    public void addGroupAndAggregateFieldList(String fieldNumber) {
        groupAndAggregateFieldList.add(fieldNumber);
    }

    public Map<String, DataServiceTypeEnum> getChangeFieldTypeMap() {
        return changeFieldTypeMap;
    }

    public void setChangeFieldTypeMap(
            Map<String, DataServiceTypeEnum> changeFieldTypeMap) {
        this.changeFieldTypeMap = changeFieldTypeMap;
    }

    public Map<String, Object> getMixParams() {
        return mixParams;
    }

    public void setMixParams(Map<String, Object> mixParams) {
        this.mixParams = mixParams;
    }

    public Map<String, String> getFieldTypeMap() {
        return fieldTypeMap;
    }

    public void setFieldTypeMap(Map<String, String> fieldTypeMap) {
        this.fieldTypeMap = fieldTypeMap;
    }

    /**
     * Mutates the stored set, so after any call the set returned, or one earlier passed to
     * setFieldEntityIdSet, contains "id".
     */
    public Set<String> getFieldEntityIdSet() {
        fieldEntityIdSet.add("id");
        return fieldEntityIdSet;
    }

    public void setFieldEntityIdSet(Set<String> fieldEntityIdSet) {
        this.fieldEntityIdSet = fieldEntityIdSet;
    }

    public Long getFasModelId() {
        return fasModelId;
    }

    public void setFasModelId(Long fasModelId) {
        this.fasModelId = fasModelId;
    }

    /**
     * Copies the group-by list, appends the entity id prefixes and removes the first "id"; e.g.
     * [org] with {entry, id} gives [org, entry], in an order the set does not fix. It reads the
     * field directly, so it does not itself add "id".
     */
    public String[] getGroupFields(){
        List<String> groupByFieldList = new ArrayList<>(this.groupByFieldList);
        groupByFieldList.addAll(fieldEntityIdSet);
        groupByFieldList.remove("id");
        return groupByFieldList.toArray(new String[0]);
    }

    /**
     * Returns null for a null input. The source-specific branch fixes modelOrIndexId, systemId and
     * the entity number; the three entries then fill the field, group/aggregate and sort settings,
     * a saved filter is parsed for sources "0" and "2", and finally the entity id prefixes are
     * derived.
     */
    public static DataServiceQueryDTO buildDataServiceQueryDTO(DynamicObject dataService) {
        try{
            if (dataService == null) return null;
            DataServiceQueryDTO queryDTO = new DataServiceQueryDTO();
            String datasource = dataService.getString("datasource");
            queryDTO.setDataServiceId(dataService.getLong("id"));
            queryDTO.setDataSource(datasource);
            // 数据实体标识
            String entityNumber = "";
            // Each branch runs only when its reference object is present; otherwise the ids stay
            // null and entityNumber stays empty.
            if ("0".equals(datasource) && dataService.getDynamicObject("analysismodel") != null) {
                queryDTO.setModelOrIndexId(dataService.getLong("analysismodel_id"));
                DataSyncModel dataSyncModel= BusinessDynamicObjectFactory.createDataSyncModel(dataService.getLong("analysismodel_id"));
                entityNumber = dataSyncModel.getEntitynumber();
                queryDTO.setSystemId(dataSyncModel.getSystemId());
            }else if("2".equals(datasource) && dataService.getDynamicObject("indexmodel") != null) {
                queryDTO.setModelOrIndexId(dataService.getLong("indexmodel_id"));
                entityNumber =dataService.getDynamicObject("indexmodel").getString("tablenumberview");
                queryDTO.setSystemId(dataService.getDynamicObject("indexmodel").getLong("system.id"));
            }else if("1".equals(datasource) && dataService.getDynamicObject("fasindex") != null) {
                long fasIndexId = dataService.getLong("fasindex_id");
                DynamicObject fasIndex = BusinessDataServiceHelper.loadSingleFromCache(fasIndexId, "iba_fasindex");
                // For category "0" the entity comes from the model designer's table view; other
                // categories keep the empty entity number and leave fasModelId null.
                if ("0".equals(fasIndex.getString("category"))) {
                    // 分析模型类指标
                    long modelId = fasIndex.getLong("model.id");
                    DataSyncModel dataSyncModel= BusinessDynamicObjectFactory.createDataSyncModel(modelId);
                    entityNumber = dataSyncModel.getModeldesigner().getTableNumberView();
                    queryDTO.setFasModelId(modelId);
                }
                queryDTO.setModelOrIndexId(fasIndexId);
                queryDTO.setSystemId(fasIndex.getLong("system.id"));
            }
            queryDTO.setEntityNumber(entityNumber);
            DynamicObjectCollection fieldEntry =  dataService.getDynamicObjectCollection("entry_field");
            List<String> fieldNumberList = fieldEntry.stream().map(x -> x.getString("fieldnumber")).collect(Collectors.toList());
            // Collectors.toMap throws IllegalStateException on a duplicate field number; that is
            // not a KDBizException, so it passes the outer catch unwrapped.
            Map<String,String> fieldNameMap = fieldEntry.stream().collect(
                    Collectors.toMap(x->x.getString("fieldnumber"), x-> StringUtils.isBlank(x.getString("displayname"))?x.getString("fieldname"):x.getString("displayname")));
            Map<String,DataServiceTypeEnum> dataServiceTypeEnumMap = fieldEntry.stream().filter(x->!x.getString("datatype").equals(x.getString("originaldatatype"))).collect(Collectors.toMap(x->x.getString("fieldnumber"),
                    x->DataServiceTypeEnum.getEnumByCode(x.getString("datatype"))));
            queryDTO.setChangeFieldTypeMap(dataServiceTypeEnumMap);
            queryDTO.setFieldTypeMap(fieldEntry.stream().collect(Collectors.toMap(x->x.getString("fieldnumber"),x->x.getString("datatype"))));
            queryDTO.setFieldNumberList(fieldNumberList);
            queryDTO.setFieldNameMap(fieldNameMap);
            DynamicObjectCollection groupEntry =  dataService.getDynamicObjectCollection("entry_group");
            // Blank group fields are skipped; effect "0" adds a grouping field and "1" an
            // aggregate with its type, while every non-blank field, even one with another effect,
            // joins groupAndAggregateFieldList.
            for (DynamicObject entry : groupEntry) {
                String groupField = entry.getString("groupfield");
                if(StringUtils.isNotBlank(groupField)){
                    String effect = entry.getString("effect");
                    if ("0".equals(effect)) {
                        queryDTO.addGroupByField(groupField);
                    } else if ("1".equals(effect)) {
                        queryDTO.addAggregate(groupField, entry.getString("aggregatetype"));
                    }
                    queryDTO.addGroupAndAggregateFieldList(groupField);
                }
            }
            DynamicObjectCollection sortEntry =  dataService.getDynamicObjectCollection("entry_sort");
            for (DynamicObject entry : sortEntry) {
                queryDTO.addSort(entry.getString("sortfield"), entry.getString("sort"));
            }
            // Saved filters are read only for sources "0" and "2", whose entityNumber names the
            // metadata that FilterBuilder needs; for source "1" qFilter stays null.
            if("0".equals(datasource) || "2".equals(datasource)) {
                String filterJson = dataService.getString("filtercondition_tag");
                if(StringUtils.isNotBlank(filterJson)) {
                    FilterCondition filterCondition = (FilterCondition)SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
                    FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition);

                    try {
                        // A build failure is rethrown as a KDBizException carrying the parser
                        // message, and the outer catch then wraps it a second time with the
                        // query-failed text.
                        filterBuilder.buildFilter(false);
                    }catch (Exception e){
                        throw new KDBizException(String.format(ResManager.loadKDString("查询条件“过滤”页签语法有误，请修改。%s", "FAFDataServiceEdit_11", "macc-faf-formplugin"),e.getMessage()));
                    }
                    QFilter qFilter = filterBuilder.getQFilter();
                    queryDTO.setqFilter(qFilter);
                }
            }
            // Without grouping, prefixes come from all selected fields; with grouping, only from
            // grouped and aggregated fields, e.g. "entry.qty" gives "entry".
            if(queryDTO.getGroupAndAggregateFieldList().isEmpty()) {
                queryDTO.setFieldEntityIdSet(queryDTO.getFieldNumberList().stream().filter(x-> x.contains(".")).map(x->x.substring(0,x.indexOf("."))).collect(Collectors.toSet()));
            }else{
                queryDTO.setFieldEntityIdSet(queryDTO.getGroupAndAggregateFieldList().stream().filter(x-> x.contains(".")).map(x->x.substring(0,x.indexOf("."))).collect(Collectors.toSet()));
            }
            return queryDTO;
        }catch (KDBizException e){
            logger.error("macc-faf-dataservice:" + ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new KDBizException(new ErrorCode("", e.getMessage()),
                    String.format(ResManager.loadKDString("数据服务查询失败:%s", "DataServiceQueryDTO_0", "macc-faf-business"), e.getMessage()), e);
        }
    }

    /**
     * Returns false with no further tip when getModelId finds no id; getModelId shows its own tip
     * for a missing reference and none for an unknown source. Source "1" passes without a table
     * check, while for "0" and "2" a blank table view shows a tip and returns false.
     */
    public static boolean validateModelTable(DynamicObject dataService, IFormView view) {
        String dataSource = dataService.getString("datasource");
        String tableNumberView = "";
        Long modelOrIndexId = getModelId(dataService, view);
        if (modelOrIndexId == null) return false;
        if ("0".equals(dataSource)) {
            DataSyncModel dataSyncModel = BusinessDynamicObjectFactory.createDataSyncModel(modelOrIndexId);
            // The table view checked here comes from the designer, whereas
            // buildDataServiceQueryDTO takes the source "0" entity number from getEntitynumber.
            tableNumberView = dataSyncModel.getModeldesigner().getTableNumberView();
        } else if ("1".equals(dataSource)) {
            return true;
        } else if ("2".equals(dataSource)) {
            Object indexModelObj = dataService.get("indexmodel");
            if (indexModelObj != null) {
                tableNumberView = ((DynamicObject) indexModelObj).getString("tablenumberview");
            }
        }
        if (StringUtils.isBlank(tableNumberView)) {
            view.showTipNotification(
                    ResManager.loadKDString("数据服务的分析模型/指标模型不存在。", "DataServiceQueryDTO_1", "macc-iba-business"));
            return false;
        }
        return true;
    }

    /**
     * Picks analysismodel_id, fasindex_id or indexmodel_id by source code and returns null, with a
     * tip, when the chosen reference is empty; a null or unrecognised source returns null without
     * a tip. The datasource value is compared with String codes, so a non-String value matches no
     * branch.
     */
    public static Long getModelId(DynamicObject dataService, IFormView view) {
        Object dataSource = dataService.get("datasource");
        Long result = null;
        if (dataSource != null) {
            if ("0".equals(dataSource)) {
                if (dataService.get("analysismodel") == null) {
                    view.showTipNotification(
                            ResManager.loadKDString("“模型/指标”不存在。", "DataServiceQueryDTO_0", "macc-iba-business"));
                } else {
                    result = dataService.getLong("analysismodel_id");
                }
            } else if ("1".equals(dataSource)) {
                if (dataService.get("fasindex") == null) {
                    view.showTipNotification(
                            ResManager.loadKDString("“模型/指标”不存在。", "DataServiceQueryDTO_0", "macc-iba-business"));
                } else {
                    result = dataService.getLong("fasindex_id");
                }
            } else if ("2".equals(dataSource)) {
                if (dataService.get("indexmodel") == null) {
                    view.showTipNotification(
                            ResManager.loadKDString("“模型/指标”不存在。", "DataServiceQueryDTO_0", "macc-iba-business"));
                } else {
                    result = dataService.getLong("indexmodel_id");
                }
            }
        }
        return result;
    }

    /**
     * Builds comma-separated order text from sortMap in insertion order, with "0" giving asc and
     * anything else desc. When grouping or aggregation is set, only sort fields among the grouped
     * or aggregated ones are kept. E.g. {a:"0", b:"1"} with no grouping gives "a asc,b desc", and
     * with grouping on [b] gives "b desc". Returns null, not an empty string, when nothing is
     * kept.
     */
    public String getOrderBys() {
        String orderBys = null;
        StringBuilder orderBySb = new StringBuilder();
        if (sortMap != null && sortMap.size() > 0) {
            for (Map.Entry<String, String> entry : sortMap.entrySet()) {
                if(!groupAndAggregateFieldList.isEmpty()){
                    if(groupAndAggregateFieldList.contains(entry.getKey())){
                        orderBySb.append(entry.getKey()).append(("0".equals(entry.getValue())) ? " asc" : " desc").append(",");
                    }
                }else{
                    orderBySb.append(entry.getKey()).append(("0".equals(entry.getValue())) ? " asc" : " desc").append(",");
                }
            }
        }
        if (orderBySb.length() > 0) {
            // Drops the trailing comma that the loop leaves after the last field.
            orderBys = orderBySb.substring(0, orderBySb.length() - 1);
        }
        return orderBys;
    }

    /**
     * Does nothing for a null or empty map, for sources other than "0" and "2", or when the model
     * lacks an org field, period field or dimension list. Otherwise it collects org, period and
     * date conditions and ANDs them onto any filter built from the saved condition, so it belongs
     * after buildDataServiceQueryDTO.
     */
    public void initQFilter(Map<String, Object> paramMap){
        if(paramMap == null || paramMap.isEmpty()) return;

        List<QFilter> qFilters = new ArrayList<>(10);
        String dataSource = this.getDataSource();
        Dimension orgField = null;
        Dimension periodField = null;
        List<Dimension> dimensions = null;
        if ("0".equals(dataSource)) {
            Long modelOrIndexId = this.getModelOrIndexId();
            DataSyncModel dataSyncModel = BusinessDynamicObjectFactory.createDataSyncModel(modelOrIndexId);
            ModelBusinessDynamic modelDesigner = dataSyncModel.getModeldesigner();
             orgField = modelDesigner.getOrgField();
             periodField = modelDesigner.getPeriodField();
            dimensions = modelDesigner.getDimensions();

        }else if("2".equals(dataSource)){
            IndexModelBusinessDynamic indexModelBusinessDynamic =  IndexModelBusinessDynamic.create(this.getModelOrIndexId());
            orgField = indexModelBusinessDynamic.getOrgField();
            periodField = indexModelBusinessDynamic.getPeriodField();
            dimensions = indexModelBusinessDynamic.getDimensions();
        }
        if (orgField == null || periodField == null || dimensions == null) {
            return;
        }
        // 组织、期间、日期会作为参数传入
        if (paramMap.get("bos_org") instanceof Collection){
            // bos_org may be a collection of org ids or JSON array text such as "[1,2]", which is
            // parsed into List<Long>; any other type adds no org condition.
            qFilters.add(new QFilter(orgField.getNumber(), "in", paramMap.get("bos_org")));
        }else if (paramMap.get("bos_org") instanceof String){
            ObjectMapper mapper = new ObjectMapper();
            List<Long> bosOrg;
            try {
                // Malformed JSON becomes a KDBizException carrying Jackson's message.
                bosOrg = mapper.readValue((String) paramMap.get("bos_org"), new TypeReference<List<Long>>() {
                });
            } catch (JsonProcessingException e) {
                throw new KDBizException(e.getMessage());
            }
            qFilters.add(new QFilter(orgField.getNumber(), "in", bosOrg));
        }
        // Period values are looked up under the period field's base entity number, in the same two
        // shapes as bos_org.
        String periodEntityNumber = periodField.getBaseEntityNumber();
        if (StringUtils.isNotBlank(periodEntityNumber) && paramMap.get(periodEntityNumber) instanceof Collection){
            qFilters.add(new QFilter(periodField.getNumber(), "in", paramMap.get(periodEntityNumber)));
        }else if (StringUtils.isNotBlank(periodEntityNumber) && paramMap.get(periodEntityNumber) instanceof String){
            ObjectMapper mapper = new ObjectMapper();
            List<Long> periods;
            try {
                periods = mapper.readValue((String) paramMap.get(periodEntityNumber), new TypeReference<List<Long>>() {
                });
            } catch (JsonProcessingException e) {
                throw new KDBizException(e.getMessage());
            }
            qFilters.add(new QFilter(periodField.getNumber(), "in", periods));
        }else if(StringUtils.isEmpty(periodEntityNumber)
                && (paramMap.get("startdate") instanceof Date
                && paramMap.get("enddate") instanceof Date
                ||
                paramMap.get("startdate") instanceof String
                        && paramMap.get("enddate") instanceof String)){

            // Reached when no period base entity is set and both dates are Date objects or both
            // are Strings.
            Object startDates =  paramMap.get("startdate");
            Object endDates =  paramMap.get("enddate");
            Date startDate;
            if(startDates instanceof Date){
                startDate = (Date) startDates;
            }else{
                // String dates must match "yyyy-MM-dd HH:mm:ss" exactly, or LocalDateTime.parse
                // throws DateTimeParseException; they are read in the server's default zone.
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                LocalDateTime parse = LocalDateTime.parse((String) startDates, formatter);
                startDate = Date.from(parse.atZone(ZoneId.systemDefault()).toInstant());
            }
            Date endDate;
            if(endDates instanceof Date){
                endDate = (Date) endDates;
            }else{
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                LocalDateTime parse = LocalDateTime.parse((String) endDates, formatter);
                endDate = Date.from(parse.atZone(ZoneId.systemDefault()).toInstant());
            }
            // The range includes the start and excludes the end; it goes on the period field when
            // that is a DATE dimension, otherwise on the first DATE dimension, and is dropped when
            // there is none.
            if(periodField.getDimensiontype() == FAFDimensionTypeEnum.DATE){
                qFilters.add( new QFilter(periodField.getNumber(), ">=", startDate));
                qFilters.add( new QFilter(periodField.getNumber(), "<", endDate));
            }else{
                Optional<Dimension> dimension = dimensions.stream().filter(x -> x.getDimensiontype() == FAFDimensionTypeEnum.DATE).findFirst();
                if(dimension.isPresent()){
                    Dimension dateDimension = dimension.get();
                    qFilters.add( new QFilter(dateDimension.getNumber(), ">=", startDate));
                    qFilters.add( new QFilter(dateDimension.getNumber(), "<", endDate));
                }
            }
        }
        if (!qFilters.isEmpty()) {
            // An existing filter from the saved condition gets each new condition ANDed onto it.
            if(qFilter != null){
                // 如果已经有其他过滤条件，则在过滤条件的基础上再加上日期，期间过滤
                for(QFilter filter : qFilters ){
                    qFilter.and(filter);
                }
            }else{
                // Without one, the first new condition becomes qFilter and the rest are ANDed onto
                // it, e.g. org, start, end becomes org AND start AND end.
                for (int i = 0; i < qFilters.size(); i++) {
                    if (i == 0) {
                        qFilter = qFilters.get(i);
                    } else {
                        qFilter.and(qFilters.get(i));
                    }
                }
            }
        }
    }
}
