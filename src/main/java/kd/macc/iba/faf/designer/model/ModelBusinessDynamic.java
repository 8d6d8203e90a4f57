/*
 * Wraps an analysis model record (iba_analysismodel) and derives from it the model's required
 * dimensions, its column list and the names of its summary and detail data tables. It also
 * creates, checks and deletes those tables. Most values are cached lazily in fields: generator()
 * scans the dimension entry once to fill the organization, period and account dimensions, while
 * getAllColumn(), getDimensions() and getMeasures() build their lists on first call. The active
 * database type chooses which stored table-number and table-name fields are read and written, so
 * changing it through setDatabaseType() redirects every later table lookup. Table creation needs
 * setTableNumber() on the same instance first, because validNumber() checks the raw number it
 * stored.
 */
package kd.macc.iba.faf.designer.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.faf.algox.XSQLBuilder;
import kd.macc.iba.faf.algox.XSQLBuilderType;
import kd.macc.iba.faf.bservice.BusinessDynamic;
import kd.macc.iba.faf.bservice.index.IndexSourceModel;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.bservice.system.Measure;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.iba.faf.designer.ModelBusinessServiceHelper;
import kd.macc.iba.faf.designer.enums.DataBaseType;
import kd.macc.iba.faf.designer.meta.ColumnProp;
import kd.macc.iba.faf.designer.meta.MetaDesigner;
import kd.macc.iba.faf.enums.DimensionNecessityEnum;
import kd.macc.iba.faf.enums.ModelVersionEnum;
import kd.macc.iba.faf.mservice.ModelCommonServiceHelper;

/**
 * 业务动态对象
 * 封装与分析模型动态对象的业务逻辑
 */
public class ModelBusinessDynamic extends BusinessDynamic implements IndexSourceModel {

    /**
     * Serialization id; the cached dimension and column fields are serialized with the record.
     */
    private static final long serialVersionUID = -62922104422677173L;

    /**
     * Lazily read from the record by getDataBaseType(); overwritten by setDatabaseType() and by
     * anyDbExsitData().
     */
    private DataBaseType databaseType;

    /**
     * Filled by generator() from the dimension entry row whose necessity code is the organization
     * code; getOrgField() throws while it stays null.
     */
    private Dimension orgField = null;   //组织维度

    private Dimension periodField = null;//期间维度

    /**
     * Filled by generator(); may stay null, since a model need not have an account dimension.
     */
    private Dimension accountField = null;//科目维度

    /**
     * Set only when the account dimension's base entity is pa_account or bd_accountview, and then
     * holds that dimension's group id; otherwise it stays null.
     */
    private Object accountTableId;

    /**
     * Cache of all dimension and measure columns sorted by index, built once by getAllColumn() and
     * never rebuilt, even if the database type or the entries change later.
     */
    private List<ColumnProp> columnProps;

    /**
     * Raw number given to setTableNumber(), before any database prefix is added; validNumber()
     * reads it.
     */
    private String inputTablenumber; // 输入的表编码；

    //////////////////////////索引相关
    private List<Dimension> dimensions;

    /**
     * Cache built by getMeasures() for the index interface.
     */
    private List<Measure> measures;

    //////////////////////////索引相关

    private ModelBusinessDynamic(DynamicObject dynamic) {
        super(dynamic);
    }

    /**
     * Loads the record through the factory under the analysis model entity, so object may be
     * whatever that factory accepts as a key or record.
     */
    public static ModelBusinessDynamic create(Object object) {
        DynamicObject dynamic = BusinessDynamicObjectFactory.loadDynamicObject(object, "iba_analysismodel");
        return new ModelBusinessDynamic(dynamic);
    }

    /**
     * 获取科目所在主数据类型
     */
    public String getAccountTableType() {
        // Called for its side effect of running generator(), so that accountTableId is filled
        // before the check below.
        getAccountField();
        if (null == accountField || null == accountTableId) {
            return "";
        }
        // Reaches here only for a pa_account or bd_accountview account dimension, and returns the
        // grouptype of that dimension's own record.
        return getAccountField().getDynamic().getString("grouptype");
    }

    /**
     * When the account dimension uses another base entity the id stays null, so each call scans
     * the dimension entry again and returns null.
     */
    public Object getAccountTableId() {
        if (null == accountTableId) {
            generator();
        }
        return accountTableId;
    }

    /**
     * One pass over the dimension entry that rebuilds the organization, period and account
     * dimensions from each row's dimension_id. If several rows share a necessity code, the last
     * one wins. A failure while loading any dimension is rethrown through FAFUtils.throwEx along
     * with the cause.
     */
    private void generator() {
        try {
            DynamicObjectCollection entry = dynamic.getDynamicObjectCollection("dimension_entry");
            for (DynamicObject dyn : entry) {
                Long pk = dyn.getLong("dimension_id");
                String necessity = dyn.getString("necessity_dim");
                if (DimensionNecessityEnum.ORG.getCode().equals(necessity)) {
                    orgField = Dimension.create(pk);
                }
                if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
                    periodField = Dimension.create(pk);
                }
                if (DimensionNecessityEnum.ACCOUNT.getCode().equals(necessity)) {
                    accountField = Dimension.create(pk);
                    if (StringUtils.equals(accountField.getBaseEntityNumber(), "pa_account") || StringUtils.equals(accountField.getBaseEntityNumber(), "bd_accountview")) {
                        accountTableId = accountField.getGroupID();
                    }
                    continue;
                }
            }
        } catch (Exception e) {
            FAFUtils.throwEx("this model setting is erro", e);
        }
    }

    public DynamicObjectCollection getDimensionEntry() {
        return dynamic.getDynamicObjectCollection("dimension_entry");
    }

    public DynamicObjectCollection getMeasureEntry() {
        return dynamic.getDynamicObjectCollection("measure_entry");
    }

    /**
     * Dimension columns get the current database type code, so the cached list reflects whichever
     * type was active on the first call. The final sort by index mixes dimensions and measures
     * into one column order.
     */
    public List<ColumnProp> getAllColumn() {
        if (null == columnProps) {
            DynamicObjectCollection dEntry = getDimensionEntry();
            DynamicObjectCollection mEntry = getMeasureEntry();
            columnProps = new ArrayList<>(dEntry.size() + mEntry.size());
            for (DynamicObject dynamicObject : dEntry) {
                columnProps.add(DimensionProp.create(dynamicObject, getDataBaseType().getCode()));
            }
            for (DynamicObject dynamicObject : mEntry) {
                columnProps.add(MeasureProp.create(dynamicObject));
            }
            columnProps.sort(Comparator.comparingInt(ColumnProp::getIndex));
        }
        return columnProps;
    }

    /**
     * Linear search over getAllColumn(); returns the first column whose key equals key, or null
     * when none matches, including a null key with no null-keyed column.
     */
    public ColumnProp getColumnProp(String key) {
        List<ColumnProp> allColumn = getAllColumn();
        for (ColumnProp prop : allColumn) {
            if (Objects.equals(key, prop.getKey())) {
                return prop;
            }
        }
        return null;
    }

    /**
     * Lazily resolves the type from the record and keeps it until setDatabaseType() replaces it.
     */
    public DataBaseType getDataBaseType() {
        if (null == this.databaseType) {
            this.databaseType = DataBaseType.getEnum(getDynamic());
        }
        return this.databaseType;
    }

    public void setDatabaseType(DataBaseType databaseType) {
        this.databaseType = databaseType;
    }

    public String getOrgNumber() {
        return getOrgField().getNumber();
    }

    @Override
    public Dimension getOrgField() {
        if (null == orgField) {
            generator();
        }
        if (null == orgField) {
            // The message names the model by getNumber(), so a model that lacks an organization
            // dimension fails here, not later during table work.
            throw new KDBizException(String.format(ResManager.loadKDString("分析模型“%s”的必要维度“组织”不能为空。", "ModelBusinessDynamic_13", "macc-faf-business", new Object[0]), getNumber()));
        }
        return orgField;
    }

    public String getPeriodNumber() {
        return getPeriodField().getNumber();
    }

    @Override
    public Dimension getPeriodField() {
        if (null == periodField) {
            generator();
        }
        if (null == periodField) {
            throw new KDBizException(String.format(ResManager.loadKDString("分析模型“%s”的必要维度“时间/期间”不能为空。", "ModelBusinessDynamic_14", "macc-faf-business", new Object[0]), getNumber()));
        }
        return periodField;
    }

    public String getPeriodEntityId() {
        Dimension field = getPeriodField();
        if (null != field) {
            return field.getBaseEntityNumber();
        }
        return "";
    }

    public Dimension getAccountField() {
        if (null == accountField) {
            generator();
        }
        return accountField;
    }

    /**
     * Runs the scan when no account dimension is cached, throws when the scan found no period
     * dimension, and otherwise returns an empty string when the model has no account dimension.
     */
    public String getAccountNumber() {
        if (null == accountField) {
            generator();
        }
        if (null == periodField) {
            throw new KDBizException("not account period.");
        }
        return null == accountField ? ("") : accountField.getNumber();
    }

    public String getTableNumberView() {
        return ModelCommonServiceHelper.getTableNumberView(getDataBaseType(), getDynamic());
    }

    public String getTableNameView() {
        return ModelCommonServiceHelper.getTableNameView(getDataBaseType(), getDynamic());
    }

    public String getTableNumber() {
        return ModelCommonServiceHelper.getTableNumber(getDynamic());
    }

    /**
     * Adds a database-specific prefix: for the input "sales" a DEFAULT model stores "dynsales" in
     * tablenumber and a ClickHouse model stores "dymsales" in tablenumberck. Any other type stores
     * neither. The view field is then recomputed from the record, so the prefixed field must be
     * set first.
     */
    public void setTableNumber(String tablenumber) {
        this.inputTablenumber = tablenumber;
        DataBaseType dataBaseType = getDataBaseType();
        if (DataBaseType.DEFAULT.eq(dataBaseType)) {
            getDynamic().set("tablenumber", String.format("dyn%s", tablenumber));
        } else if (DataBaseType.ClickHouse.eq(dataBaseType)) {
            getDynamic().set("tablenumberck", String.format("dym%s", tablenumber));
        }
        getDynamic().set("tablenumberview", getTableNumberView());
    }

    /**
     * Detail table number: the summary number with "_d" appended.
     */
    public String getTableNumber_d() {
        return String.format("%s_d", getTableNumber());
    }

    /**
     * Writes the name to the field of the active database type, then refreshes tablenameview from
     * the record in the same way as setTableNumber().
     */
    public void setTableName(String tablename) {
        DataBaseType dataBaseType = getDataBaseType();
        if (DataBaseType.DEFAULT.eq(dataBaseType)) {
            getDynamic().set("tablename", tablename);
        } else if (DataBaseType.ClickHouse.eq(dataBaseType)) {
            getDynamic().set("tablenameck", tablename);
        }
        getDynamic().set("tablenameview", getTableNameView());
    }

    /**
     * The summary table is designed with summing merge turned on, whereas createMetaDesigner_d()
     * turns it off for the detail table.
     */
    public MetaDesigner createMetaDesigner() {
        String tableNameView = ModelCommonServiceHelper.getTableNameView(getDataBaseType(), getDynamic());
        LocaleString tableName = new LocaleString(Lang.zh_CN.toString(), tableNameView);
        MetaDesigner metaDesigner = new MetaDesigner(getDataBaseType(), getTableNumber(), tableName);
        metaDesigner.setSummingMerge(Boolean.TRUE);
        return metaDesigner;
    }

    /**
     * The detail table title is the view name placed into the localized "%s_明细表" pattern, under
     * number getTableNumber_d().
     */
    public MetaDesigner createMetaDesigner_d() {
        String tableNameView = ModelCommonServiceHelper.getTableNameView(getDynamic());
        String tableName_d = String.format(ResManager.loadKDString("%s_明细表", "ModelBusinessDynamic_2", "macc-faf-business", new Object[0]), tableNameView);
        LocaleString tableName = new LocaleString(Lang.zh_CN.toString(), tableName_d);
        MetaDesigner metaDesigner = new MetaDesigner(getDataBaseType(), getTableNumber_d(), tableName);
        metaDesigner.setSummingMerge(Boolean.FALSE);
        return metaDesigner;
    }

    /**
     * Returns true only for a record that has never been saved (id 0). Otherwise it throws when no
     * table exists, when the model has pending or running tasks, or, outside ClickHouse, when
     * either table is horizontally sharded, and returns false when the caller may go on with
     * deletion.
     */
    public boolean cancelDeleteTable() {
        long pkvalue = getDynamic().getLong("id");
        if (0 == pkvalue) {
            return true;
        }
        String tableNameView = getTableNameView();
        if (StringUtils.isBlank(tableNameView)) {
            throw new KDBizException(ResManager.loadKDString("该分析模型还未创建数据表，请先创建数据表。", "ModelBusinessDynamic_9", "macc-faf-business", new Object[0]));
        }
        String tableNumber = getTableNumber();
        String tableNumber_d = getTableNumber_d();
        if (ModelBusinessServiceHelper.isExistUnFinishedTask(pkvalue)) {
            throw new KDBizException(ResManager.loadKDString("该分析模型目前有待执行或执行中的任务，无法删除数据表。", "ModelBusinessDynamic_3", "macc-faf-business", new Object[0]));
        }

        if (!isCK() && (ModelCommonServiceHelper.isShardingEntity(tableNumber_d) ||
                ModelCommonServiceHelper.isShardingEntity(tableNumber))) {
            throw new KDBizException(ResManager.loadKDString("该分析模型的数据表已做水平分表，无法删除数据表。", "ModelBusinessDynamic_4", "macc-faf-business", new Object[0]));
        }
        return false;
    }

    @Override
    public boolean exsitTable() {
        String tableNumberView = getTableNumberView();
        if (StringUtils.isNotBlank(tableNumberView)) {
            return MetadataDao.checkNumber(tableNumberView);
        }
        return false;
    }

    public boolean exsitTable_d() {
        String tableNumberView = getTableNumberView();
        if (StringUtils.isNotBlank(tableNumberView)) {
            return MetadataDao.checkNumber(String.format("%s_d", tableNumberView));
        }
        return false;
    }

    /**
     * Order matters: required fields first, then uniqueness of the number, and only then the
     * metadata designer's save.
     */
    public void createTable() {
        validInput();
        validNumber();
        ModelMetaDesigner.create(this).save();
    }

    // 校验必填项是否完成填写；
    public void validInput() {
        if (StringUtils.isBlank(getTableNumberView())) {
            throw new KDBizException(ResManager.loadKDString("请先填写分析模型“数据表编号”。", "ModelBusinessDynamic_0", "macc-faf-business", new Object[0]));
        }
        if (StringUtils.isBlank(getTableNameView())) {
            throw new KDBizException(ResManager.loadKDString("请先填写分析模型“数据表名称”。", "ModelBusinessDynamic_1", "macc-faf-business", new Object[0]));
        }
    }

    /**
     * First rejects a prefixed number already stored on any analysis model, then rejects existing
     * metadata under the view number or the view number plus "_d". Uses inputTablenumber, so
     * setTableNumber() must have run on this instance.
     */
    private void validNumber() {
        boolean exists = false;
        DataBaseType dataBaseType = getDataBaseType();
        if (DataBaseType.DEFAULT.eq(dataBaseType)) {
            exists = QueryServiceHelper.exists("iba_analysismodel", new QFilter("tablenumber", "=", String.format("dyn%s", inputTablenumber)).toArray());
        } else if (DataBaseType.ClickHouse.eq(dataBaseType)) {
            exists = QueryServiceHelper.exists("iba_analysismodel", new QFilter("tablenumberck", "=", String.format("dym%s", inputTablenumber)).toArray());
        }
        if (exists) {
            throw new KDBizException(ResManager.loadKDString("当前“数据表编号”已被使用，请修改后重试。", "ModelBusinessDynamic_10", "macc-faf-business", new Object[0]));
        }
        if (exsitTable()) {
            throw new KDBizException(String.format(ResManager.loadKDString("存在标识为“%s”的基础资料，无法创建数据表，请修改“数据表编号”后重试。", "ModelBusinessDynamic_11", "macc-faf-business", new Object[0]), getTableNumberView()));
        }
        if (exsitTable_d()) {
            throw new KDBizException(String.format(ResManager.loadKDString("存在标识为“%s_d”的基础资料，无法创建数据表，请修改“数据表编号”后重试。", "ModelBusinessDynamic_12", "macc-faf-business", new Object[0]), getTableNumberView()));
        }
    }

    /**
     * The version check runs before the designer is built, so older models never reach
     * saveTableChange().
     */
    public boolean saveTableChange() {
        validVersion();
        ModelMetaDesigner designer = ModelMetaDesigner.create(this);
        return designer.saveTableChange();
    }

    /**
     * Models without a table pass unchecked; a model with a table must store version "1".
     */
    public void validVersion() {
        String tablenumber = getTableNumberView();
        if (StringUtils.isBlank(tablenumber)) {
            return;
        }
        if (!Objects.equals(getDynamic().getString("version"), "1")) {
            throw new KDBizException(ResManager.loadKDString("当前分析模型版本过低，暂不支持该操作，请先完成分析模型升级。", "ModelBusinessDynamic_5", "macc-faf-business", new Object[0]));
        }
    }

    /**
     * Marks the record with the new version code and persists it right away.
     */
    public void saveChange() {
        getDynamic().set("version", ModelVersionEnum.new_version.getCodeStr());
        SaveServiceHelper.save(new DynamicObject[]{getDynamic()});
    }

    /**
     * The table metadata is removed before the record's table fields are cleared. Only the fields
     * of the active database type are blanked, but both view fields are always blanked, and the
     * record is saved at once.
     */
    public void deleteTable() {
        DataBaseType dataBaseType = getDataBaseType();
        ModelMetaDesigner.create(this).delete();
        if (DataBaseType.DEFAULT.eq(dataBaseType)) {
            getDynamic().set("tablenumber", "");
            getDynamic().set("tablename", "");
        } else if (DataBaseType.ClickHouse.eq(dataBaseType)) {
            getDynamic().set("tablenumberck", "");
            getDynamic().set("tablenameck", "");
        }
        getDynamic().set("tablenumberview", "");
        getDynamic().set("tablenameview", "");
        SaveServiceHelper.save(new DynamicObject[]{getDynamic()});
    }

    /**
     * The metadata check short-circuits, so the data query never runs on a missing detail entity;
     * a 1=1 filter matches any row.
     */
    public boolean exsitData() {
        return exsitTable_d() && QueryServiceHelper.exists(getTableNumber_d(), QFilter.of("1=1").toArray());
    }

    /**
     * Changes the instance's database type: it checks DEFAULT first and then ClickHouse. When
     * DEFAULT has no data the type is left as ClickHouse for all later calls.
     */
    public boolean anyDbExsitData() {
        setDatabaseType(DataBaseType.DEFAULT);
        if (exsitData()) {
            return true;
        }

        setDatabaseType(DataBaseType.ClickHouse);
        return exsitData();
    }

    /**
     * Checks, in order: a table name exists, the version is current, summary metadata exists,
     * detail metadata exists. Each failure message names the model by its name field.
     */
    public void validToUse() {
        if (StringUtils.isBlank(getTableNameView())) {
            throw new KDBizException(String.format(ResManager.loadKDString("分析模型“%s”数据表未创建或已删除。", "ModelBusinessDynamic_6", "macc-faf-business", new Object[0]), getDynamic().getString("name")));
        }
        validVersion();
        if (!exsitTable()) {
            throw new KDBizException(String.format(ResManager.loadKDString("分析模型“%s”汇总数据表元数据不存在，请确认是否被删除。", "ModelBusinessDynamic_7", "macc-faf-business", new Object[0]), getDynamic().getString("name")));
        }
        if (!exsitTable_d()) {
            throw new KDBizException(String.format(ResManager.loadKDString("分析模型“%s”明细数据表元数据不存在，请确认是否被删除。", "ModelBusinessDynamic_8", "macc-faf-business", new Object[0]), getDynamic().getString("name")));
        }
    }

    /**
     * Only bd_period periods get a filter, which keeps the model's period type (the dimension's
     * group id) and drops adjustment periods; any other period entity yields null.
     */
    public QFilter getPeriodTypeFilter() {
        String periodEntityid = getPeriodEntityId();
        if (Objects.equals("bd_period", periodEntityid)) {
            return new QFilter("periodtype", "=", getPeriodField().getGroupID()).and("isadjustperiod", "=", "0");
        }
        return null;
    }

    public Object getNowPrePeriodId() {
        return ModelBusinessServiceHelper.getNowPrePeriodId(getPeriodEntityId(), getPeriodTypeFilter());
    }

    public Object getSystemPkvalue() {
        return getDynamic().getLong("analysis_system_id");
    }

    public boolean isCK() {
        return DataBaseType.ClickHouse.eq(getDataBaseType());
    }

    /**
     * Detail rows start with collect status 0 and record sourceformid; operation status is 1 on
     * ClickHouse and 0 elsewhere.
     */
    public XSQLBuilder buildXSQLBuilderInsertDetail(RowMeta rowMeta, String sourceformid) {
        XSQLBuilder builder = buildXSQLBuilderInsert(getTableNumber_d(), rowMeta);
        builder.insert("fcollectstatus", 0l)
                .insert("foperationstatus", isCK() ? 1l : 0l)
                .insert("fdatastatus", 0l)
                .insert("fdel", 0l)
                .insert("fsituationtype", 0l)
                .insert("foffstatus", 0l)
                .insert("fsourceformid", sourceformid);
        return builder;
    }

    /**
     * Summary rows differ from detail rows by collect status 1 and have no source form column.
     */
    public XSQLBuilder buildXSQLBuilderInsertSum(RowMeta rowMeta) {
        XSQLBuilder builder = buildXSQLBuilderInsert(getTableNumber(), rowMeta);
        builder.insert("fcollectstatus", 1l)
                .insert("foperationstatus", 0l)
                .insert("fdatastatus", 0l)
                .insert("fdel", 0l)
                .insert("fsituationtype", 0l)
                .insert("foffstatus", 0l);
        return builder;
    }

    /**
     * Maps each RowMeta field to a column named "f" plus the field name, typed by its data type,
     * in table "t_" plus entityname; for example field amount in entity X becomes famount in t_X.
     * Callers then add the fixed status columns.
     */
    private XSQLBuilder buildXSQLBuilderInsert(String entityname, RowMeta rowMeta) {
        XSQLBuilder builder = new XSQLBuilder(String.format("t_%s", entityname), XSQLBuilderType.INSERT);
        Field[] rowMetaFields = rowMeta.getFields();
        for (Field field : rowMetaFields) {
            builder.insert("f" + field.getName(), field.getDataType());
        }
        return builder;
    }

    /**
     * Looks only at the summary entity's cached metadata, not at the detail table.
     */
    public boolean existField(String fieldKey) {
        return EntityMetadataCache.getDataEntityType(getTableNumber()).getAllFields().containsKey(fieldKey);
    }

    /**
     * Fixed type code "0" for every model of this class, reported to the index interface.
     */
    @Override
    public String getModelType() {
        return "0";
    }

    @Override
    public String getEntitynumber() {
        return getTableNumber();
    }

    /**
     * Built once from the dimension reference on each entry row, unlike generator(), which reads
     * dimension_id; later entry changes are not reflected.
     */
    @Override
    public List<Dimension> getDimensions() {
        if (dimensions == null) {
            dimensions = new ArrayList<>();
            DynamicObjectCollection entryEntity = getDimensionEntry();
            for (DynamicObject dynamicObject : entryEntity) {
                DynamicObject dimensionDyn = dynamicObject.getDynamicObject("dimension");
                dimensions.add(Dimension.create(dimensionDyn.getPkValue()));
            }
        }
        return dimensions;
    }

    @Override
    public List<Measure> getMeasures() {
        if (measures == null) {
            measures = new ArrayList<>();
            DynamicObjectCollection entryEntity = getMeasureEntry();
            for (DynamicObject dynamicObject : entryEntity) {
                DynamicObject dimensionDyn = dynamicObject.getDynamicObject("measure");
                measures.add(Measure.create(dimensionDyn.getPkValue()));
            }
        }
        return measures;
    }
}
