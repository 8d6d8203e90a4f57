/*
 * Wraps a value-retrieval model record and derives what value services and the metadata designer
 * need from it: dimensions, measures, the column list, table metadata, and an insert SQL builder.
 * create loads the record, and createGetValueService checks the backing table, then picks an
 * implementation from the sourcedatatype field. Dimension and measure lists are built lazily from
 * the two entry collections and cached, with one shared lock guarding their first build; the org
 * and period fields are filled as a side effect of building dimensions. A distributed lock is made
 * on the first tryLock and released by unLock.
 */
package kd.macc.iba.faf.designer.getv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetadataDao;
import kd.macc.iba.faf.algox.XSQLBuilder;
import kd.macc.iba.faf.algox.XSQLBuilderType;
import kd.macc.iba.faf.bservice.BusinessDynamic;
import kd.macc.iba.faf.bservice.BusinessDynamicFactory;
import kd.macc.iba.faf.bservice.getv.GetValueJoinTableServiceImpl;
import kd.macc.iba.faf.bservice.getv.GetValueQingModelerServiceImpl;
import kd.macc.iba.faf.bservice.getv.IGetValueService;
import kd.macc.iba.faf.bservice.getv.SourceDataTypeEnum;
import kd.macc.iba.faf.bservice.index.IndexSourceModel;
import kd.macc.iba.faf.bservice.lock.GetValueModelDLock;
import kd.macc.iba.faf.bservice.lock.IndexModelLockType;
import kd.macc.iba.faf.bservice.lock.LockException;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.bservice.system.Measure;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.iba.faf.designer.enums.DataBaseType;
import kd.macc.iba.faf.designer.meta.ColumnProp;
import kd.macc.iba.faf.designer.model.IndexModelDimensionProp;
import kd.macc.iba.faf.designer.model.MeasureProp;

public class GetValueModelBusinessDynamic extends BusinessDynamic implements IndexSourceModel {

    public final static String entityName = "iba_getvaluemodel";

    public final static String ENTRY_DIMENSION = "entryentitydimension";

    public final static String ENTRY_MEASURE = "entryentitymeasure";

    private static final long serialVersionUID = -62922104422677173L;

    // 可重入互斥锁
    private final Lock lock = new ReentrantLock();

    // 组织维模型字段
    private Dimension orgField = null;
    // 日期维模型字段
    private Dimension periodField = null;

    /**
     * Built on the first getAllColumn call and never rebuilt, so later edits to the entries are
     * not reflected here.
     */
    private volatile List<ColumnProp> columnProps;
    // 当前索引数据模型-维度、度量
    private volatile List<Dimension> dimensions;
    private volatile List<Measure> measures;

    /**
     * Resolved once from the table number and then kept, even if the table number changes later.
     */
    private MainEntityType dataEntityType;
    /**
     * Created on the first getDLock call with that call's lock type; later calls reuse it whatever
     * type they pass.
     */
    private GetValueModelDLock dLock;

    private GetValueModelBusinessDynamic(DynamicObject dynamic) {
        super(dynamic);
    }

    /**
     * The constructor is private, so every instance comes through here from whatever the factory
     * can load as an iba_getvaluemodel record.
     */
    public static GetValueModelBusinessDynamic create(Object object) {
        DynamicObject dynamic = BusinessDynamicObjectFactory.loadDynamicObject(object, entityName);
        return new GetValueModelBusinessDynamic(dynamic);
    }

    /**
     * validToUse runs first, so a join-table model whose table metadata is gone never yields a
     * service; any source type other than join table or Qing modeler throws.
     */
    public IGetValueService createGetValueService() {
        validToUse();
        SourceDataTypeEnum typeEnum = getSourceDataTypeEnum();
        if (SourceDataTypeEnum.JOIN_TABLE.eq(typeEnum)) {
            return new GetValueJoinTableServiceImpl(this);
        } else if (SourceDataTypeEnum.QING_MODELER.eq(typeEnum)) {
            return new GetValueQingModelerServiceImpl(this);
        }
        throw new KDBizException("not support this type.");
    }

    public SourceDataTypeEnum getSourceDataTypeEnum() {
        return SourceDataTypeEnum.getEnum(getDynamic().getString("sourcedatatype"));
    }

    public DynamicObjectCollection getDimensionEntry() {
        return this.dynamic.getDynamicObjectCollection(ENTRY_DIMENSION);
    }

    public DynamicObjectCollection getMeasureEntry() {
        return this.dynamic.getDynamicObjectCollection(ENTRY_MEASURE);
    }

    /**
     * Dimension columns come first in entry order, then measure columns; the size of dimension
     * count plus 2 is only initial capacity. Unlike getDimensions this cache has no lock.
     */
    public List<ColumnProp> getAllColumn() {
        if (columnProps == null) {
            DynamicObjectCollection dEntry = getDimensionEntry();
            List<ColumnProp> localColumnProps = new ArrayList<>(dEntry.size() + 2);
            for (DynamicObject dynamicObject : dEntry) {
                localColumnProps.add(IndexModelDimensionProp.create(dynamicObject));
            }
            DynamicObjectCollection mEntry = getMeasureEntry();
            for (DynamicObject dynamicObject : mEntry) {
                localColumnProps.add(MeasureProp.create(dynamicObject));
            }
            columnProps = localColumnProps;
        }
        return columnProps;
    }

    public DataBaseType getDataBaseType() {
        return DataBaseType.DEFAULT_GETV;
    }

    @Override
    public Dimension getOrgField() {
        // initializeDimensions sets orgField only as a side effect; its returned list is discarded
        // here, so dimensions stays unset and getDimensions builds it again. Without an entry
        // marked "0" this throws on every call.
        if (orgField == null) {
            initializeDimensions();
            if (orgField == null) {
                throw new KDBizException(ResManager.loadKDString("请先指定必要维度“组织”后重试。", "GetValueModelBusinessDynamic_0", "macc-faf-business", new Object[0]));
            }
        }
        return orgField;
    }

    @Override
    public Dimension getPeriodField() {
        if (periodField == null) {
            initializeDimensions();
            if (periodField == null) {
                throw new KDBizException(ResManager.loadKDString("请先指定必要维度“时间/期间”后重试。", "GetValueModelBusinessDynamic_1", "macc-faf-business", new Object[0]));
            }
        }
        return periodField;
    }

    @Override
    public List<Dimension> getDimensions() {
        // Double-checked locking: the volatile field publishes the finished list to other threads,
        // and the inner check stops a second build when two threads pass the outer check together.
        // On failure dimensions stays null, so the next call retries.
        if (dimensions == null) {
            lock.lock();
            try {
                if (dimensions == null) {
                    try {
                        dimensions = initializeDimensions();
                    }catch (Exception ex){
                        throw FAFUtils.bizExption("Initialized dimensions error: " + ex.getMessage(), ex);
                    }
                }
            } finally {
                lock.unlock();
            }
        }
        return dimensions;
    }

    /**
     * Entries without a dimension reference are skipped. If several entries share marker "0" or
     * "1", the last one becomes the org or period field, but all of them stay in the list; e.g.
     * markers 0, 2, 1 give the list [org, other, period].
     */
    private List<Dimension> initializeDimensions() {
        List<Dimension> localDimensions = new ArrayList<>(10);
        DynamicObjectCollection entryEntity = getDynamic().getDynamicObjectCollection(ENTRY_DIMENSION);
        for (DynamicObject entry : entryEntity) {
            DynamicObject dynDimension = entry.getDynamicObject("dimension");
            if (dynDimension == null) {
                continue;
            }
            String necessitydim = entry.getString("necessitydim");
            Dimension dimension = BusinessDynamicFactory.createDimension(dynDimension.getPkValue());
            if ("0".equals(necessitydim)) { // 组织维
                orgField = dimension;
                localDimensions.add(orgField);
            } else if ("1".equals(necessitydim)) { // 日期维
                periodField = dimension;
                localDimensions.add(periodField);
            } else {
                localDimensions.add(dimension);
            }
        }
        return localDimensions;
    }

    @Override
    public List<Measure> getMeasures() {
        // Same double-checked pattern as getDimensions; errors are wrapped inside
        // initializeMeasures.
        if (measures == null) {
            lock.lock();
            try {
                if (measures == null)
                    measures = initializeMeasures();
            } finally {
                lock.unlock();
            }
        }
        return measures;
    }

    /**
     * An entry with no measure reference fails at getPkValue, and the catch turns that into a
     * business exception, so one incomplete entry fails the whole list.
     */
    private List<Measure> initializeMeasures() {
        try {
            List<Measure> tempMeasures = new ArrayList<>(10);
            DynamicObjectCollection entryEntity = getMeasureEntry();
            for (DynamicObject dynamicObject : entryEntity) {
                DynamicObject measure = dynamicObject.getDynamicObject("measure");
                tempMeasures.add(Measure.create(measure.getPkValue()));
            }
            return tempMeasures;
        } catch (Exception ex) {
            throw FAFUtils.bizExption("Error initializing measures,", ex);
        }
    }

    @Override
    public String getModelType() {
        return "1";
    }

    @Override
    public String getEntitynumber() {
        return getTableNumber();
    }

    public MainEntityType getMainEntityType() {
        if (dataEntityType == null) {
            dataEntityType = EntityMetadataCache.getDataEntityType(getTableNumber());
        }
        return dataEntityType;
    }

    public Object getSystemPkvalue() {
        return getDynamic().getLong("system_id");
    }

    public String getTableNumber() {
        return getDynamic().getString("tablenumber");
    }

    public String geTableName() {
        return getDynamic().getString("name");
    }

    @Override
    public boolean exsitTable() {
        String tableNumber = getTableNumber();
        if (StringUtils.isBlank(tableNumber)) {
            return false;
        }
        // 检查元数据中是否存在实体号
        return MetadataDao.checkNumber(tableNumber);
    }

    /**
     * Only join-table models get their own table metadata; other source types return false without
     * touching metadata.
     */
    public boolean saveTableChange() {
        if (needCreateMeta()) {
            return GetValueModelMetaDesigner.create(this).save();
        }
        return false;
    }

    /**
     * Qing modeler models always pass, because needCreateMeta is false for them.
     */
    public void validToUse() {
        if (needCreateMeta() && !exsitTable()) {
            throw new KDBizException(String.format(ResManager.loadKDString("取值模型“%s”数据表元数据不存在，请确认是否被删除？", "GetValueModelBusinessDynamic_2", "macc-faf-business", new Object[0]), this.getDynamic().getString("name")));
        }
    }

    public boolean needCreateMeta() {
        return SourceDataTypeEnum.JOIN_TABLE == getSourceDataTypeEnum();
    }

    /**
     * Parse failures are swallowed, so a malformed datasetv reads the same as an empty one: an
     * empty immutable map.
     */
    public Map<String, Object> getSourceDataset() {
        try {
            String datasetv = getDynamic().getString("datasetv");
            if (StringUtils.isNotEmpty(datasetv)) {
                return SerializationUtils.fromJsonString(datasetv, Map.class);
            }
        } catch (Exception e) {
            // ignore
        }
        return Collections.emptyMap();
    }

    public String getQingModelNumber() {
        return getDynamic().getString("qingindexmodelv");
    }

    /**
     * With a blank table number no lock is taken and the call returns quietly; LockException is
     * rethrown as a business exception. Pair each call with unLock.
     */
    public void tryLock(IndexModelLockType locktype) {
        try {
            GetValueModelDLock lock = getDLock(locktype);
            if (lock != null) {
                lock.tryLock();
            }
        } catch (LockException lockException) {
            throw FAFUtils.bizExption(lockException);
        }
    }

    private GetValueModelDLock getDLock(IndexModelLockType locktype) {
        String tablenumber = getTableNumber();
        if (StringUtils.isNotBlank(tablenumber)) {
            if (dLock == null) {
                dLock = GetValueModelDLock.create(this, locktype);
            }
            return dLock;
        }
        return null;
    }

    /**
     * Does nothing if tryLock never created a lock.
     */
    public void unLock() {
        if (dLock != null) {
            dLock.unlock();
        }
    }

    /**
     * Columns are the row meta field names prefixed with "f", plus fcreatestamp set to the current
     * time in milliseconds; e.g. fields org and amount with table number x give table t_x with
     * columns forg, famount and fcreatestamp.
     */
    public XSQLBuilder buildInsertSQL(RowMeta rowMeta) {

        XSQLBuilder builder = buildXSQLBuilderInsert(getTableNumber(), rowMeta);
        builder.insert("fcreatestamp", System.currentTimeMillis());
        return builder;
    }

    private XSQLBuilder buildXSQLBuilderInsert(String entityname, RowMeta rowMeta) {
        XSQLBuilder builder = new XSQLBuilder(String.format("t_%s", entityname), XSQLBuilderType.INSERT);
        Field[] rowMetaFields = rowMeta.getFields();
        for (Field field : rowMetaFields) {
            builder.insert("f" + field.getName(), field.getDataType());
        }
        return builder;
    }
}
