/*
 * Wraps one analysis model record for data sync: it derives the column lists of the model's
 * summary and detail tables and splits measures into ordinary and calculated ones. It also works
 * out which outside source feeds the imported dimensions and measures, builds the update and
 * delete SQL used during sync, and guards a run with a model lock. Most derived values are cached
 * on first use. generator fills fields, ordinaryMeasure and calculateMeasure together, while
 * entityname, haveHashDim, importDimensionLinkList, calcMeasureList and accountPltype0Set fill
 * themselves. importSystemSource is set only as a side effect of the two import-link getters, so
 * those must run before getSourceType or getImportSystemSource return anything. tryLock keeps the
 * lock that unLock later releases.
 */
package kd.macc.iba.faf.datasync.exec.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.algox.FAFSQLBuilder;
import kd.macc.iba.faf.algox.XSQLBuilder;
import kd.macc.iba.faf.algox.XSQLBuilderType;
import kd.macc.iba.faf.bservice.BusinessDynamic;
import kd.macc.iba.faf.bservice.lock.LockException;
import kd.macc.iba.faf.bservice.lock.ModelDLock;
import kd.macc.iba.faf.bservice.lock.ModelLockType;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.datasync.exec.util.DataSyncBusinessServiceHelper;
import kd.macc.iba.faf.designer.meta.ClickHouseSQLBuilder;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;
import kd.macc.iba.faf.enums.DataSourceTypeEnum;
import kd.macc.iba.faf.enums.DataStatusEnum;
import kd.macc.iba.faf.enums.EnableStatusEnum;
import kd.macc.iba.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.iba.faf.enums.MeasureTypeEnum;
import kd.macc.iba.faf.enums.OperationStatusEnum;
import kd.macc.iba.faf.enums.TimeTypeEnum;
import kd.macc.iba.faf.helper.BizVoucherHelper;
import kd.macc.iba.faf.util.AnalysisModelHashUtil;

/**
 * The model record passed to the constructor is reached later through the inherited dynamic field
 * and getDynamic().
 */
public class DataSyncModel extends DataSync {

    private static final long serialVersionUID = -3427836709756664553L;

    /**
     * Built once from the same record. Lookups of org, period and account dimensions, table
     * numbers and the insert builders are delegated to it.
     */
    private final ModelBusinessDynamic modeldesigner;
    /**
     * Summary table number, cached by getEntitynumber after the model has passed valid().
     */
    private String entityname;
    private String entityname_d;
    /**
     * Full column list from generator: id, dimhash, the two status columns for non-CK tables,
     * dimension numbers, ordinary measures, and calculable measures last.
     */
    private List<String> fields;
    /**
     * 普通度量字段
     */
    private List<String> ordinaryMeasure;
    /**
     * 计算度量字段
     */
    private List<DynamicObject> calculateMeasure;
    /**
     * Null means not yet checked. Otherwise it holds whether both the summary and the detail table
     * have the dimhash column.
     */
    private Boolean haveHashDim;

    /**
     * Cached link rows for imported dimensions. It stays an empty list when no dimension is
     * imported or the source has no mapping query here.
     */
    private List<DynamicObject> importDimensionLinkList;

    /**
     * Set by the first non-NEW source met in getImportDimensionLinkList or
     * getImportMeasureLinkList. A later, different source makes either getter throw.
     */
    private ImportSystemSourceTypeEnum importSystemSource = null;

    /**
     * Cached CalcMeasure list built from calculateMeasure by getCalcMeasureList.
     */
    private List<CalcMeasure> calcMeasureList;

    /**
     * Ids of accounts in the model's account table whose pltype is "0", queried once by
     * queryAccountPltype0Set.
     */
    private Set<Long> accountPltype0Set;

    /**
     * 模型锁
     */
    private ModelDLock lock;

    /**
     * The designer is created from the same record right after the super call, so every delegate
     * below sees this model.
     */
    public DataSyncModel(DynamicObject dynamic) {
        super(dynamic);
        this.modeldesigner = ModelBusinessDynamic.create(dynamic);
    }

    /**
     * Accepts a loaded model object as is, or a Long primary key loaded from cache as
     * iba_analysismodel. Any other type, including null, throws.
     */
    public static DataSyncModel create(Object pkValue) {
        if (pkValue instanceof DynamicObject) {
            return new DataSyncModel((DynamicObject) pkValue);
        } else if ((pkValue instanceof Long)){
            return new DataSyncModel(BusinessDataServiceHelper.loadSingleFromCache(pkValue, "iba_analysismodel"));
        }
        throw new KDBizException("create DataSyncModel fail.");
    }

    /**
     * Fails first on the disabled flag, then lets the designer run its own checks before the model
     * is used.
     */
    public void valid (){
        if (EnableStatusEnum.disable.getCodeString().equals(getDynamic().getString("enable")))
        {
            throw new KDBizException(ResManager.loadKDString("所选分析模型已被禁用，请重新选择。", "DataSyncModel_1", "macc-faf-business", new Object[0]));
        }
        ModelBusinessDynamic modelBusinessDynamic =  getModeldesigner();
        modelBusinessDynamic.validToUse();
    }

    public ModelBusinessDynamic getModeldesigner() {
        return modeldesigner;
    }

    /**
     * 同时只允许一个线程执行
     */
    public ModelDLock getDLock(ModelLockType modelLockType) {
        // Returns a new lock object on every call. Only the one made in tryLock is kept on this
        // instance.
        return ModelDLock.create(getDynamic(), modelLockType);
    }


    /**
     * 是否是必填字段（目前：日期维度，组织维度，科目维度）
     * @param type
     * @return
     */
    public boolean isNecessity(Object type) {
        // A null type is never a required dimension.
        if (type == null) {
            return false;
        }
        // The org and period dimensions are always compared. The account dimension may be missing,
        // so it is compared only when it exists.
        return Objects.equals(type, modeldesigner.getOrgField().getPkValue()) ||
                Objects.equals(type, modeldesigner.getPeriodField().getPkValue()) ||
                (modeldesigner.getAccountField() != null && Objects.equals(type, modeldesigner.getAccountField().getPkValue()));
    }

    /**
     * 组织维度
     * @param type
     * @return
     */
    public boolean isOrg(Object type) {
        // The argument goes through FAFUtils.getPkvalue before it is compared with the org
        // dimension's primary key.
        return Objects.equals(FAFUtils.getPkvalue(type), modeldesigner.getOrgField().getPkValue());
    }

    /**
     * 期间维度
     * @param type
     * @return
     */
    public boolean isPeriod(Object type) {
        return Objects.equals(FAFUtils.getPkvalue(type), modeldesigner.getPeriodField().getPkValue());
    }

    /**
     * 模型编号
     * @return
     */
    public String getEntitynumber() {
        // Validation runs only on the first call. Once the number is cached, later calls skip
        // valid().
        if (entityname == null) {
            // 利用此对象校验模型有效性
            valid();
            entityname = modeldesigner.getTableNumber();
        }
        return entityname;
    }

    /**
     * 明细表编号
     * @return
     */
    public String getEntitynumber_d() {
        // Unlike getEntitynumber, this one runs no model validation before caching.
        if (entityname_d == null) {
            entityname_d = modeldesigner.getTableNumber_d();
        }
        return entityname_d;
    }


    /**
     * 组织维度编号
     * @return
     */
    public String getOrgNumber() {
        return modeldesigner.getOrgNumber();
    }

    /**
     * 组织维度
     * @return
     */
    public DynamicObject getOrgField() {
        return modeldesigner.getOrgField().getDynamic();
    }

    /**
     * 日期维度编号
     * @return
     */
    public String getPeriodNumber() {
        return modeldesigner.getPeriodNumber();
    }

    /**
     * 日期维度
     * @return
     */
    public DynamicObject getPeriodField() {
        return modeldesigner.getPeriodField().getDynamic();
    }

    /**
     * 获取期间引用月度期间或自定义期间实体的值
     * @return
     */
    public String getPeriodEntitynumber(){
        // Returns the id of the period dimension's source reference as a string, or "" when that
        // reference is not a DynamicObject, for example when it is null.
        Object dataSource = getPeriodField().get("dimensionsource");
        if (dataSource instanceof DynamicObject){
            return ((DynamicObject) dataSource).getString("id");
        }
        return "";
    }

    /**
     * 科目维度的编号
     * @return
     */
    public String getAccountFieldNumber() {
        return modeldesigner.getAccountNumber();
    }

    /**
     * 科目维度
     * @return
     */
    public DynamicObject getAccountField() {
        return modeldesigner.getAccountField().getDynamic();
    }

    /**
     * 科目表ID
     * @return
     */
    public Object getAccountTableId() {
        return modeldesigner.getAccountTableId();
    }


    /**
     * 模型所有字段
     * @return
     */
    public String getSelectFields() {
        // May run generator, which throws when either table lacks dimhash. The result is
        // comma-joined, for example "id,dimhash,operationstatus,...".
        if (fields == null){
            generator();
        }
        return String.join(",",fields);
    }


    /**
     * 模型所有字段
     * @return
     */
    public List<String> getSelectFieldList() {
        if (fields == null){
            generator();
        }
        return fields;
    }

    /**
     * 模型计算度量列表
     */
    public List<CalcMeasure> getCalcMeasureList() {
        // One CalcMeasure per calculable measure, carrying its own number, the number of the
        // measure it links to, and its dimension attribute numbers.
        if (calcMeasureList == null) {
            List<DynamicObject> calculateMeasureList = getCalculateMeasureList();
            calcMeasureList = new ArrayList<>(calculateMeasureList.size());
            for (DynamicObject measure : calculateMeasureList) {
                CalcMeasure calcMeasure = new CalcMeasure();
                calcMeasure.setNumber(measure.getString("number"));
                calcMeasure.setLinkNumber(measure.getDynamicObject("measure").getString("number"));
                calcMeasure.setDimensionattrnb(measure.getString("dimensionattrnb"));
                calcMeasureList.add(calcMeasure);
            }
        }
        return calcMeasureList;
    }

    /**
     * 拷贝模型计算度量列表
     */
    public List<CalcMeasure> copyCalcMeasureList() {
        // Maps each cached entry through the CalcMeasure(CalcMeasure) constructor into new
        // instances. buildDataExecCalculate runs calc on these, not on the cached objects.
        List<CalcMeasure> calcMeasures = this.getCalcMeasureList();
        return calcMeasures.stream()
                .map(CalcMeasure::new)
                .collect(Collectors.toList());
    }

    /**
     * 模型计算度量字段列表
     * @return
     */
    public List<DynamicObject> getCalculateMeasureList() {
        if (calculateMeasure == null) {
            generator();
        }
        return calculateMeasure;
    }

    /**
     * 模型计算度量字段列表
     * @return
     */
    public List<String> getCalculateMeasureNumbers() {
        // Keeps the order in which generator met the calculable measures in the measure entry.
        if (calculateMeasure == null) {
            generator();
        }
        return calculateMeasure.stream()
                .map(dynamicObject -> dynamicObject.getString("number"))
                .collect(Collectors.toList());
    }

    /**
     * 期间维度引用ID
     */
    public Object getPeriodtypeID() {
        // The group id of the period dimension. getOnePrePeriod passes it as the period type when
        // it looks up the previous period.
        return modeldesigner.getPeriodField().getGroupID();
    }

    /**
     * 维度关联实体
     * @return
     */
    public DynamicObjectCollection getDimensionEntry() {
        return dynamic.getDynamicObjectCollection("dimension_entry");
    }

    /**
     * 度量关联实体
     * @return
     */
    public DynamicObjectCollection getMeasureEntry() {
        return dynamic.getDynamicObjectCollection("measure_entry");
    }

    /**
     * 模型维度字段列表
     * @return
     */
    public List<String> getAllDimensionFields() {
        // Reads the designer's dimension list rather than dimension_entry, so its order follows
        // the designer.
        List<Dimension> dimensions = modeldesigner.getDimensions();
        return dimensions.stream()
                .map(BusinessDynamic::getNumber)
                .collect(Collectors.toList());
    }

    public String[] getAllDimensionFieldArray() {
        return getAllDimensionFields().toArray(new String[0]);
    }

    /**
     * 普通度量字段
     * @return
     */
    public List<String> getOrdinaryMeasure() {
        if (ordinaryMeasure == null) {
            generator();
        }
        return ordinaryMeasure;
    }


    /**
     * 模型全部度量字段列表
     * @return
     */
    public List<String> getAllMeasures() {
        // Ordinary measures come first, then calculated ones. Either call may trigger generator.
        List<String> list = new ArrayList<>(getOrdinaryMeasure().size() + getCalculateMeasureNumbers().size());
        list.addAll(getOrdinaryMeasure());
        list.addAll(getCalculateMeasureNumbers());
        return list;
    }


    /**
     * 整合模型所有字段，普通度量字段必须跟计算度量字段分开，因为计算度量需要执行额外的update
     */
    private void generator(){
        // Rebuilds all three lists from the entries, so it must run before anything reads
        // calculateMeasure directly.
        DynamicObjectCollection dEntry = dynamic.getDynamicObjectCollection("dimension_entry");
        DynamicObjectCollection mEntry = dynamic.getDynamicObjectCollection("measure_entry");
        fields = new ArrayList<>(dEntry.size() + mEntry.size());
        // 增加ID
        fields.add("id");
        // 防止有的模型没有 dimhash 字段
        if (!haveHashDim()) {
            // haveHashDim requires dimhash in both the summary and the detail table, not just one.
            throw new KDBizException(ResManager.loadKDString("分析模型数据表缺少系统字段“dimhash”，请先保存一下分析模型基础资料以更新分析模型数据表。", "DataSyncModel_2", "macc-faf-business", new Object[0]));
        }
        // 防止有的模型没有 dimhash 字段
        fields.add("dimhash");
        // ClickHouse tables get no operationstatus or collectstatus column in the select list.
        if (!isCK()){
            // 操作状态 1-使用中/2-不予使用
            fields.add("operationstatus");
            // 0-初始化 1-完成/ 2-未完成
            fields.add("collectstatus");
        }
        //维度
        for (DynamicObject dynamicObject : dEntry) {
            // Adds one column per dimension, in entry order, named by the dimension's number.
            DynamicObject dimension = dynamicObject.getDynamicObject("dimension");
            String number = dimension.getString("number");
            fields.add(number);
        }

        calculateMeasure = new ArrayList<>(mEntry.size());
        ordinaryMeasure = new ArrayList<>(8);
        List<String> tempCalculatefields = new ArrayList<>(2);
        for (DynamicObject dynamicObject : mEntry) {
            DynamicObject object = dynamicObject.getDynamicObject("measure");
            String number = object.getString("number");
            // 1-数据源，2-计算，3-取数
            String measuretype = object.getString("measuretype");
            // A calculation measure is kept only when ableCalculate passes. Otherwise it is left
            // out of fields and out of both measure lists.
            if (String.valueOf(MeasureTypeEnum.CALCULATION.getCode()).equals(measuretype)) {
                if (ableCalculate(object)) {
                    tempCalculatefields.add(number);
                    calculateMeasure.add(object);
                }
                continue;
            }
            ordinaryMeasure.add(number);
            fields.add(number);
        }
        // Calculable columns go last. For example, dims d1,d2 and measures m1, c1 (calculable), m2
        // give id,dimhash,operationstatus,collectstatus,d1,d2,m1,m2,c1.
        fields.addAll(tempCalculatefields);
    }


    /**
     * 按会计期间统计，计算度量才能计算
     */
    private boolean ableCalculate(DynamicObject measure) {
        // Loads the dimension the measure is grouped by. It is calculable only when that dimension
        // is the model's period dimension and its source's primary key is "bd_period".
        DynamicObject dimension =
                BusinessDataServiceHelper.loadSingleFromCache(measure.getDynamicObject("dimension").getPkValue(), "iba_dimension");
        // 判断是否是时间维度
        String number = dimension.getString("number");
        // 期间维度的数据源 == 会计期间
        return getPeriodNumber().equals(number) &&
                "bd_period".equals(dimension.getDynamicObject("dimensionsource").getPkValue());
    }


    /**
     * 获取导入信息
     * @return
     */
    public Map<String, Object> getImportInfo() {
        Map<String, Object> map = new HashMap<>();
        // Both link lookups run before getSourceType on purpose: they are what set
        // importSystemSource.
        List<DynamicObject> importdimensionLinkList = getImportDimensionLinkList();
        List<DynamicObject> importMeasurenLinkList = getImportMeasureLinkList();
        // No source, or NEW only, gives an empty map with no keys.
        if (getSourceType() == null || getSourceType() == ImportSystemSourceTypeEnum.NEW) {
            return Collections.emptyMap();
        }
        map.put("importType", getSourceType());
        map.put("importdimensionLinkList", importdimensionLinkList);
        map.put("importMeasurenLinkList", importMeasurenLinkList);
        // Auxiliary accounting returns the type and both lists but no importSystemId.
        if (getSourceType() == ImportSystemSourceTypeEnum.ASSTACT) {
            return map;
        }

        // importSystemId comes from the immodel of the first dimension link. If there is none, it
        // comes from the first measure link. With neither, an empty map is returned.
        if (!importdimensionLinkList.isEmpty()) {
            Iterator<DynamicObject> iterator = importdimensionLinkList.iterator();
            if (iterator.hasNext()) {
                DynamicObject importdimensionLink = iterator.next();
                map.put("importSystemId", importdimensionLink.get("immodel"));
                return map;
            }
        }

        if (!importMeasurenLinkList.isEmpty()) {
            Iterator<DynamicObject> iterator = importMeasurenLinkList.iterator();
            if (iterator.hasNext()) {
                DynamicObject importMeasureLink = iterator.next();
                map.put("importSystemId", importMeasureLink.get("immodel"));
                return map;
            }
        }
        return Collections.emptyMap();
    }

    /**
     * 获取模型分析系统里的维度字段（维度字段的数据源是系统获取）
     */
    public List<DynamicObject> getImportDimensionLinkList() {
        // Filled once. Later calls return the cached list even if the entries change.
        if (importDimensionLinkList == null) {
            importDimensionLinkList = new ArrayList<>();
            DynamicObjectCollection dEntry = getDimensionEntry();
            // 找到所有是导入的数据源类型的维度
            Map<Long, DynamicObject> dimensionMap = dEntry.stream().map(dy -> dy.getDynamicObject("dimension"))
                    .filter(dynamicObject -> {
                        // Keeps only dimensions whose systemsource is not NEW. Collectors.toMap
                        // throws on a duplicate dimension id.
                        ImportSystemSourceTypeEnum systemSource = ImportSystemSourceTypeEnum.getEnumByCode(dynamicObject.getString("systemsource"));
                        return systemSource != ImportSystemSourceTypeEnum.NEW;
                    }).collect(Collectors.toMap(t -> t.getLong("id"), t -> t));
            // Returns the empty cached list when no dimension is imported. importSystemSource is
            // not touched in that case.
            if (dimensionMap.isEmpty()) {
                return importDimensionLinkList;
            }
            for (DynamicObject dimension : dimensionMap.values()) {
                ImportSystemSourceTypeEnum systemSource = ImportSystemSourceTypeEnum.getEnumByCode(dimension.getString("systemsource"));
                // GL dimensions never set or conflict with importSystemSource, and no link rows
                // are queried for them here.
                if (systemSource == ImportSystemSourceTypeEnum.NEW || systemSource == ImportSystemSourceTypeEnum.GL) {
                    continue;
                }
                // 模型的维度只能配置一种数据源类型，不支持同时配置辅助核算类型和数据中心
                if (importSystemSource == null) {
                    importSystemSource = systemSource;
                } else if (importSystemSource != systemSource) {
                    throw new KDBizException("sync schema import dimensino/measure is multi type.");
                }
            }

            // Auxiliary accounting mappings are matched on their id. BCM and EPM mappings below
            // are matched on their dimension column. Any other source leaves the list empty.
            if (importSystemSource == ImportSystemSourceTypeEnum.ASSTACT) {
                QFilter qfilter = new QFilter("id", "in", dimensionMap.keySet());
                DynamicObjectCollection collection = QueryServiceHelper.query(importSystemSource.getDimmappingTable(),
                        importSystemSource.getSelectFields(), qfilter.toArray());
                importDimensionLinkList.addAll(collection);
            }
            // 数据中心映射表
            else if (importSystemSource == ImportSystemSourceTypeEnum.BCM || importSystemSource == ImportSystemSourceTypeEnum.EPM) {
                QFilter qfilter = new QFilter("dimension", "in", dimensionMap.keySet());
                DynamicObjectCollection collection = QueryServiceHelper.query(importSystemSource.getDimmappingTable(),
                        importSystemSource.getSelectFields(), qfilter.toArray());
                importDimensionLinkList.addAll(collection);
            }
        }
        return importDimensionLinkList;
    }

    /**
     * 模型使用维度数据源
     * @return
     */
    public ImportSystemSourceTypeEnum getImportSystemSource() {
        return importSystemSource;
    }

    /**
     * 模型度量是数据中心导入的度量（只有数据中心才存在一个模型多个度量字段从远程系统获取的情况）
     */
    public List<DynamicObject> getImportMeasureLinkList() {
        // Not cached, so every call queries again and may set or check importSystemSource.
        DynamicObjectCollection mEntry = getMeasureEntry();
        Map<Long, DynamicObject> measureMap = mEntry.stream().map(dy -> dy.getDynamicObject("measure"))
                .filter(dynamicObject -> {
                    ImportSystemSourceTypeEnum systemSource = ImportSystemSourceTypeEnum.getEnumByCode(dynamicObject.getString("systemsource"));
                    return systemSource != ImportSystemSourceTypeEnum.NEW;
                }).collect(Collectors.toMap(t -> t.getLong("id"), t -> t));
        if (measureMap.isEmpty()) {
            return Collections.emptyList();
        }

        for (DynamicObject measure : measureMap.values()) {
            ImportSystemSourceTypeEnum systemSource = ImportSystemSourceTypeEnum.getEnumByCode(measure.getString("systemsource"));
            if (systemSource == ImportSystemSourceTypeEnum.NEW) {
                continue;
            }
            // Shares importSystemSource with the dimension getter. A BCM measure in a model whose
            // dimensions are ASSTACT therefore throws here.
            if (importSystemSource == null) {
                importSystemSource = systemSource;
            } else if (importSystemSource != systemSource) {
                throw new KDBizException("sync schema import dimensino/measure is multi type.");
            }
        }

        ImportSystemSourceTypeEnum importSourceType = importSystemSource;

        // Only BCM and EPM keep measure mapping tables. Every other source gives an empty list.
        if (importSourceType != ImportSystemSourceTypeEnum.BCM && importSourceType != ImportSystemSourceTypeEnum.EPM) {
            return Collections.emptyList();
        }

        QFilter qfilter = new QFilter("measure", "in", measureMap.keySet());
        DynamicObjectCollection collection = QueryServiceHelper.query(importSourceType.getMeasureMappingTable(),
                importSourceType.getMeasureMappingSelectFields(), qfilter.toArray());
        return new ArrayList<>(collection);
    }


    /**
     * 匹配维度：（从外接/第三方导入的维度） 系统字段
     * 有的业务系统可能同时配置了辅助核算的数据源和数据中心的数据源，所以需要使用sourceType区分一下
     * @return key: 系统字段编号, value: 导入的约束字段编号
     */
    public Map<String, String> getMatchImportDimension(DataSourceTypeEnum sourceType, Long dimensionId) {
        // 模型所有从远程系统导入的维度字段
        List<DynamicObject> dimensionLinkList = getImportDimensionLinkList();
        // Key is the source's field name and value its display name. An empty map comes back when
        // nothing matches.
        Map<String, String> map = new HashMap<>();

        for (DynamicObject dy : dimensionLinkList) {
            // 如果是获取的辅助核算的数据源，但是当前模型有配置数据中心的维度字段，不处理
            long dimension = dy.getLong("dimension");
            // A null dimensionId takes links of all dimensions. Otherwise only links whose
            // dimension equals it are used.
            if (dimensionId != null && !Objects.equals(dimensionId, dimension)) {
                continue;
            }
            // Business voucher keys and names come from the auxiliary accounting type's flexfield
            // and name, each with BizVoucherHelper's prefix added.
            if (sourceType == DataSourceTypeEnum.BIZVOUCHER) {
                map.put(BizVoucherHelper.addPrefix(dy.getString("asstacttype.flexfiled")),
                        BizVoucherHelper.addNamePrefix(dy.getString("asstacttype.name")));
                continue;
            }
            // Any source type other than BIZVOUCHER, BCM or EPM adds nothing.
            if (sourceType != DataSourceTypeEnum.BCM && sourceType != DataSourceTypeEnum.EPM) {
                continue;
            }

            // 数据中心获取的数据
            map.put(dy.getString("imdimnumber"), dy.getString("imdimname"));
        }
        // Drops the entry that appears when a link has no imdimnumber.
        map.remove(null);
        return map;
    }

    /**
     * 模型所有是哈希组成部分的维度
     * @return
     */
    public List<String> getHashDimensionList() {
        // Every dimension except the period one, sorted by id so the order does not depend on
        // entry order. For example, ids 30 then 10 give the number of id 10 first.
        DynamicObjectCollection dEntry = dynamic.getDynamicObjectCollection("dimension_entry");
        return dEntry.stream().map(dy -> dy.getDynamicObject("dimension"))
                .filter(dy -> !Objects.equals(dy.getPkValue(), getPeriodField().getPkValue()))
                .sorted(Comparator.comparingLong(dy -> dy.getLong("id"))).map(dy -> dy.getString("number"))
                .collect(Collectors.toList());
    }

    /**
     * 构建明细表的插入语句
     * @param rowMeta
     * @return
     */
    public XSQLBuilder buildXSQLBuilderInsertDetail(RowMeta rowMeta, String sourceformid){
        return modeldesigner.buildXSQLBuilderInsertDetail(rowMeta, sourceformid);
    }

    /**
     * 构建汇总表的插入或更新语句
     * @param rowMeta
     * @return
     */
    public XSQLBuilder buildXSQLBuilderInsertSum(RowMeta rowMeta){
        return modeldesigner.buildXSQLBuilderInsertSum(rowMeta);
    }

    /**
     * 明细表更新语句
     * update `table` set f1 = ?,f2 = ? where id = ? ;
     * @return
     */
    public XSQLBuilder getUpdateDetailTableSQL() {
        // Parameters bind as fsummaryid, fdimhash only when the model has it, then fid.
        // foperationstatus is fixed to the USED code and takes no parameter.
        XSQLBuilder builder = new XSQLBuilder("t_" + getEntitynumber_d(), XSQLBuilderType.UPDATE);
        // 汇总id
        builder.set("fsummaryid", DataType.LongType);
        if (haveHashDim()) {
            builder.set("fdimhash", DataType.StringType);
        }
        // 操作状态
        builder.set("foperationstatus", Long.valueOf(OperationStatusEnum.USED.getLongCode()))
                .where().eq("fid", DataType.LongType);
        return builder;
    }

    /**
     * 明细表更新查询字段
     * @return
     */
    public String[] getUpdateSelectRows() {
        // Order is ordinary measures, calculated measures, id, org, period. This matches the
        // parameter order of getUpdateSumTableSQL.
        List<String> list = new ArrayList<>(getOrdinaryMeasure());
        list.addAll(getCalculateMeasureNumbers());
        list.add("id");
        list.add(getOrgNumber());
        list.add(getPeriodNumber());
        return list.toArray(new String[0]);
    }

    /**
     * 汇总计算度量和普通度量表更新语句
     * update t_tablename set f1 = ?, f2 = ? where id = ?;
     * @return
     */
    public XSQLBuilder getUpdateSumTableSQL() {
        // SET holds every ordinary and calculated measure as BigDecimal, and WHERE holds fid, org
        // and period as Long. Row values must come in getUpdateSelectRows order.
        XSQLBuilder builder = new XSQLBuilder("t_" + getEntitynumber(), XSQLBuilderType.UPDATE);
        // 度量
        List<String> measureList = getOrdinaryMeasure();
        for (String field : measureList) {
            builder.set("f" + field, DataType.BigDecimalType);
        }

        // Reading calculateMeasure directly is safe here only because getOrdinaryMeasure just
        // above ran generator if needed.
        for (DynamicObject dy : calculateMeasure) {
            builder.set("f" + dy.get("number"), DataType.BigDecimalType);
        }

        builder.where().eq("fid", DataType.LongType)
                .eq("f" + getOrgNumber(), DataType.LongType)
                .eq("f" + getPeriodNumber(), DataType.LongType)
                .toUpdateSQL();

        return builder;
    }

    /**
     * 汇总表计算度量更新查询字段
     * @return
     */
    public String[] getUpdateCalcMeasureSelectRows() {
        // Calculated measures, then id, org and period, the order that
        // getUpdateCalcMeasureSumTableSQL binds.
        List<String> list = new ArrayList<>(getCalculateMeasureNumbers());
        list.add("id");
        list.add(getOrgNumber());
        list.add(getPeriodNumber());
        return list.toArray(new String[0]);
    }

    /**
     * 汇总表计算度量字段更新语句
     * @return
     */
    public String getUpdateCalcMeasureSumTableSQL() {
        FAFSQLBuilder builder = new FAFSQLBuilder("t_" + getEntitynumber());
        // Reads calculateMeasure directly, so generator must already have run, for example through
        // getUpdateCalcMeasureSelectRows.
        for (DynamicObject dy : calculateMeasure) {
            builder.set("f" + dy.get("number"));
        }
        return builder.where("fid")
                .eq("f" + getOrgNumber(), DataType.LongType)
                .eq("f" + getPeriodNumber(), DataType.LongType)
                .toUpdateSQL();
    }

    /**
     * 模型是否包含维度哈希字段
     * @return
     */
    public boolean haveHashDim() {
        // Both table checks use getEntitynumber, so the first call also runs valid() on the model.
        if (haveHashDim == null) {
            haveHashDim = AnalysisModelHashUtil.isModelContainsDimHash(getEntitynumber())
                    && AnalysisModelHashUtil.isModelContainsDimHash(getEntitynumber_d());
        }
        return haveHashDim;
    }

    /**
     * 获取模型的分析体系
     * @return
     */
    public Long getSystemId() {
        return getDynamic().getLong("analysis_system_id");
    }

    //新建同步模型导入信息的维度及度量的数据源只能存在一种类型
    public ImportSystemSourceTypeEnum getSourceType() {
        // Null until one of the import-link getters has run.
        return importSystemSource;
    }

    /**
     * 获取模型维度字段
     * @param dimensionNumber
     * @return
     */
    public DynamicObject getDimension(String dimensionNumber) {
        // Linear scan of the dimension entries. Returns null when no entry has that number.
        DynamicObjectCollection dEntry = dynamic.getDynamicObjectCollection("dimension_entry");
        for (DynamicObject obj : dEntry) {
            if (Objects.equals(dimensionNumber, obj.getString("dimension.number"))) {
                return obj.getDynamicObject("dimension");
            }
        }
        return null;
    }

    public Set<Long> queryAccountPltype0Set() {
        // Reads at most 100000 account ids, once per instance.
        if (accountPltype0Set == null) {
            accountPltype0Set = new HashSet<>();
            QFilter qFilter = new QFilter("accounttable", "=", getAccountTableId())
                    .and(new QFilter("pltype", "=", "0"));
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("faf-query-queryPeriodCalcMap", "bd_accountview",
                    "id", qFilter.toArray(), null, 100000)) {
                for (Row row : dataSet) {
                    accountPltype0Set.add(row.getLong("id"));
                }
            }
        }
        return accountPltype0Set;
    }

    /**
     * 当前模型是否需要计算
     */
    public boolean needCalc() {
        // True when at least one calculation measure passed ableCalculate.
        return !getCalcMeasureList().isEmpty();
    }



    /**
     * 构造同步模型关于计算的内容
     */
    public DataExecCalculate buildDataExecCalculate(Object periodObj) {
        // Account, period and ordinary measures are always filled, even when no calculation will
        // run.
        DataExecCalculate dataExecCalculate = new DataExecCalculate();
        dataExecCalculate.setAccountNumber(this.getAccountFieldNumber());
        dataExecCalculate.setPeriodNumber(this.getPeriodNumber());
        dataExecCalculate.setOrdinaryMeasure(this.getOrdinaryMeasure());
        // Calculation is off when the model has no calculable measure or periodObj is neither a
        // Long nor a DynamicObject, which includes null.
        if (!needCalc() || !(periodObj instanceof Long || periodObj instanceof DynamicObject)) {
            dataExecCalculate.setCalc(Boolean.FALSE);
            return dataExecCalculate;
        }

        dataExecCalculate.setCalc(Boolean.TRUE);
        Long periodId;
        if (periodObj instanceof DynamicObject) {
            periodId = ((DynamicObject) periodObj).getLong("id");
        } else {
            periodId = (Long) periodObj;
        }
        dataExecCalculate.setPeriodId(periodId);

        List<CalcMeasure> calcMeasures = this.copyCalcMeasureList();
        // Gathers distinct, non-blank attribute numbers across all measures. For example, "a,b"
        // and "b" give {a,b}.
        Set<String> fields = calcMeasures.stream()
                .map(CalcMeasure::getDimensionattrnb)
                .flatMap(s -> Arrays.stream(s.split(",")))
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        // One value map for the given period and one for the period before it. Each measure then
        // calculates from both.
        Map<String, Object> periodCalcMap = DataSyncBusinessServiceHelper.queryPeriodCalcMap(fields, periodId);
        Long onePrePeriod = this.getOnePrePeriod(periodId);
        Map<String, Object> prePeriodCalcMap = DataSyncBusinessServiceHelper.queryPeriodCalcMap(fields, onePrePeriod);
        for (CalcMeasure calcMeasure : calcMeasures) {
            calcMeasure.calc(periodCalcMap, prePeriodCalcMap);
            dataExecCalculate.getCalcMeasureList().add(calcMeasure);
        }
        // 存在未配置维度属性的计算度量时，查询科目表中 pltype 为 0 的科目ID
        if (this.haveBankDimensionattrnb(calcMeasures)) {
            // Loaded only when some measure has a blank dimensionattrnb.
            dataExecCalculate.setPltype0Set(this.queryAccountPltype0Set());
        }
        return dataExecCalculate;

    }

    public Long getOnePrePeriod(Long periodId) {
        List<CalcMeasure> calcMeasures = this.getCalcMeasureList();
        // Returns null when nothing will be calculated, so no previous-period lookup is made.
        if (calcMeasures == null || calcMeasures.isEmpty()) {
            return null;
        }
        return DataSyncBusinessServiceHelper.getOnePrePeriod(this.getPeriodtypeID(), periodId);
    }

    /**
     * True as soon as one measure's dimensionattrnb is blank.
     */
    private boolean haveBankDimensionattrnb(List<CalcMeasure> calcMeasures) {
        for (CalcMeasure calcMeasure : calcMeasures) {
            if (StringUtils.isBlank(calcMeasure.getDimensionattrnb())) {
                return true;
            }
        }
        return false;
    }


    /**
     * 模型是否是 clickHouse 表
     * @return
     */
    public boolean isCK() {
        return modeldesigner.isCK();
    }

    /**
     * 删除数据
     */
    public void deleteData(Long org, Long period) {
        // Deletes one org and period from both the summary and the detail table on the designer's
        // database route, using the ClickHouse builder.
        DBRoute businessDbRoute = DBRoute.of(modeldesigner.getDataBaseType().getDBRoute());
        ClickHouseSQLBuilder executor1 = new ClickHouseSQLBuilder(businessDbRoute, getEntitynumber());
        executor1.deleteData(this.getOrgNumber(), org, this.getPeriodNumber(), period);
        ClickHouseSQLBuilder executor2 = new ClickHouseSQLBuilder(businessDbRoute, getEntitynumber_d());
        executor2.deleteDataDetail(this.getOrgNumber(), org, this.getPeriodNumber(), period);
    }

    /**
     * 删除同步前的数据
     */
    public void deleteData(DataSyncParams syncParams) {
        // CK 模型免删除
        if (isCK()){
            // ClickHouse models are never cleared before a sync by this method.
            return;
        }
        // 先删除模型数据表，再删除模型数据明细表
        deleteTableData(this.getEntitynumber(), syncParams); // 模型数据表
        deleteTableData(this.getEntitynumber_d(), syncParams); // 模型数据明细表
    }

    private void deleteTableData(String entityNumber, DataSyncParams syncParams) {
        // The org filter gets one placeholder per id, bound from the org id set.
        FAFSQLBuilder xsqlBuilder = new FAFSQLBuilder(String.format("t_%s", entityNumber));
        Set<Long> orgIdSet = syncParams.getOrgIdSet();
        xsqlBuilder.where().in("f" + this.getOrgNumber(), orgIdSet.size()).params(orgIdSet);
        // PERIOD syncs filter by a period id list, and DATE syncs by a start-to-end range. Any
        // other time type adds no period condition.
        if (TimeTypeEnum.PERIOD.getCode().equals(syncParams.getTimeType())) {
            Set<Long> periodIdSet = syncParams.getPeriodIdSet();
            xsqlBuilder.where().in("f" + this.getPeriodNumber(), periodIdSet.size()).params(periodIdSet);
        } else if (TimeTypeEnum.DATE.getCode().equals(syncParams.getTimeType())) {
            xsqlBuilder.betweenAnd("f" + this.getPeriodNumber(), DataType.TimestampType)
                    .params(syncParams.getStartDate()).params(syncParams.getEndDate());
        }
        // Only the detail table gets the extra filters, which keep rows that have an import batch
        // or are in an amortization status.
        if (Objects.equals(getEntitynumber_d(), entityNumber)) {   // 明细表只删除导入批号为空的数据，并排除摊销相关状态
            xsqlBuilder.eq("fimportbatch", "' '");
            xsqlBuilder.notIn("fdatastatus", DataStatusEnum.AMORTIZE.getCode(),
                    DataStatusEnum.OFF_AMORTIZE.getCode(), DataStatusEnum.UNDO_AMORTIZE.getCode());
        }
        // Runs on the fias route, unlike deleteData(Long, Long), which uses the designer's route.
        DB.execute(DBRoute.of("fias"), xsqlBuilder.toDeleteSQL(), xsqlBuilder.getParams());
    }

    /**
     * 返回数据预览的数量
     * @param dataParams
     * @return
     */
    public int calcFetchCount(DataSyncParams dataParams) {
        // Counts source-status rows in the detail table for the chosen orgs.
        QFilter qFilterOrg = new QFilter(this.modeldesigner.getOrgNumber(), "in", dataParams.getOrgIdSet());
        QFilter qFilterDataSource = new QFilter("datastatus", "=", DataStatusEnum.SOURCE.getLongCode()); // 只过滤源数据
        QFilter[] qFilters = null;
        // Every non-PERIOD time type uses an inclusive start-to-end range on the period column.
        if (dataParams.getTimeType().equals(TimeTypeEnum.PERIOD.getCode())) {
            QFilter qFilterPeriod = new QFilter(this.modeldesigner.getPeriodNumber(), "in", dataParams.getPeriodIdSet());
            qFilters = new QFilter[] {qFilterOrg, qFilterDataSource, qFilterPeriod};
        } else {
            QFilter start = new QFilter(this.modeldesigner.getPeriodNumber(), ">=", dataParams.getStartDate());
            QFilter end = new QFilter(this.modeldesigner.getPeriodNumber(), "<=", dataParams.getEndDate());
            qFilters = new QFilter[] {qFilterOrg, qFilterDataSource, start, end};
        }
        return ORM.create().count("calcFetchCountPeriod", this.getEntitynumber_d(), qFilters);
    }

    /**
     * 尝试加锁
     * @param modelLockType
     */
    public void tryLock(ModelLockType modelLockType) {
        try {
            // The lock is kept on the instance so unLock can release the same object.
            lock = getDLock(modelLockType);
            lock.lock();
        } catch (LockException e) {
            // Lock failures surface as KDBizException with the original message.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 尝试解锁
     * @param modelLockType
     */
    public void unLock(ModelLockType modelLockType) {
        // Without an earlier tryLock, a new lock object of the given type is created and unlocked.
        if (lock == null) {
            lock = getDLock(modelLockType);
        }
        lock.unlock();
    }

    /**
     * 明细表度量不为零标识
     */
    public QFilter buildAllMeasureNotEqualsZeroQFilter() {
        // Builds "m1 != 0 or m2 != 0 ...". It returns null when the model has no ordinary measure.
        List<String> ordinaryMeasure = getOrdinaryMeasure();
        QFilter qFilter = null;
        for (String measure : ordinaryMeasure) {
            if (qFilter == null) {
                qFilter = new QFilter(measure, "!=", 0);
            } else {
                qFilter.or(measure, "!=", 0);
            }
        }
        return qFilter;
    }

}
