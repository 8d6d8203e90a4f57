/*
 * Wraps a loaded "iba_indexmodel" record and derives from its dimension and index entries the
 * model's dimensions, data table identity, applicable indexes and value links. Table number and
 * name are read back through view values computed by IndexModelCommonServiceHelper from the
 * record. Creating, changing and deleting the data table go through IndexModelMetaDesigner, with a
 * distributed lock made lazily once a table number view exists. Dimensions, organization and
 * period fields, column props, entity type and lock are cached on the instance after first use.
 * setTableNumber must run before createTable, because validNumber checks the value it stores.
 */
package kd.macc.iba.faf.designer.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.faf.algox.XSQLBuilder;
import kd.macc.iba.faf.algox.XSQLBuilderType;
import kd.macc.iba.faf.bservice.BusinessDynamic;
import kd.macc.iba.faf.bservice.BusinessDynamicFactory;
import kd.macc.iba.faf.bservice.index.Index;
import kd.macc.iba.faf.bservice.index.IndexValueLink;
import kd.macc.iba.faf.bservice.lock.IndexModelDLock;
import kd.macc.iba.faf.bservice.lock.IndexModelLockType;
import kd.macc.iba.faf.bservice.lock.LockException;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.iba.faf.designer.enums.DataBaseType;
import kd.macc.iba.faf.designer.meta.ColumnProp;
import kd.macc.iba.faf.designer.meta.MetaDesigner;
import kd.macc.iba.faf.fas.FAFIndexBusinessHelper;
import kd.macc.iba.faf.fas.enums.FAFComparisonEnum;
import kd.macc.iba.faf.fas.enums.FAFComparisonMetaEnum;
import kd.macc.iba.faf.mservice.IndexModelCommonServiceHelper;

/**
 * 指标模型业务对象数据
 */
public class IndexModelBusinessDynamic extends BusinessDynamic {

	private static final long serialVersionUID = -62922104422677173L;

	/**
	 * Entity number that create loads from; validNumber queries the same entity by its literal
	 * name.
	 */
	public static final String entityName = "iba_indexmodel";
	
    /**
     * Entry holding the model's dimension rows, each with a "dimension" reference and a
     * "necessitydim" flag.
     */
    public static final String ENTRY_DIMENSION = "dimensionentry";
    
    /**
     * Entry holding the model's index rows, each with an "index" reference and a comma-separated
     * "valuetype".
     */
    public static final String ENTRY_INDEX = "indexentry";

    /**
     * 数据库类型
     */
    private DataBaseType databaseType;

    /**
     * 组织字段
     */
    private Dimension orgField = null;

    /**
     * 期间字段
     */
    private Dimension periodField = null;
    
    /**
     * Built once by getAllColumn and never reset, so later edits to the dimension entry are not
     * reflected.
     */
    private List<ColumnProp> columnProps;
    
    /**
     * Set only by setTableNumber and used only by validNumber's duplicate check.
     */
    private String inputTablenumber;
    
    /**
     * Filled by getDimensions in entry order, together with orgField and periodField.
     */
    private List<Dimension> dimensions;

    private MainEntityType dataEntityType;
    
    /**
     * Created on the first getDLock call that finds a table number view; the lock type of that
     * first call is kept for later calls.
     */
    private IndexModelDLock dLock;

    /**
     * Instances are obtained only through create.
     */
    private IndexModelBusinessDynamic(DynamicObject dynobj) {
        super(dynobj);
    }

    /**
     * Loads the record by primary key through BusinessDynamicObjectFactory and wraps it.
     */
    public static IndexModelBusinessDynamic create(Object pk) {
        DynamicObject dynamic = BusinessDynamicObjectFactory.loadDynamicObject(pk, entityName);
        return new IndexModelBusinessDynamic(dynamic);
    }

    public DynamicObjectCollection getDimensionEntry() {
        DynamicObjectCollection dimensions = dynamic.getDynamicObjectCollection(ENTRY_DIMENSION);
        return dimensions;
    }

    public DynamicObjectCollection getIndexEntry() {
        DynamicObjectCollection indexEntry = dynamic.getDynamicObjectCollection(ENTRY_INDEX);
        return indexEntry;
    }
    
    /**
     * 获取所有字段
     * 
     * @return
     */
    public List<ColumnProp> getAllColumn() {
		// Only dimension entry rows become columns; the two extra slots in the initial capacity
		// stay unused here.
		if (columnProps == null) {
			DynamicObjectCollection dEntry = getDimensionEntry();
			columnProps = new ArrayList<ColumnProp>(dEntry.size() + 2);
			for (DynamicObject dynamicObject : dEntry) {
				columnProps.add(IndexModelDimensionProp.create(dynamicObject));
			}
		}
		return columnProps;
	}

    /**
     * The result is DEFAULT_INDEX in every case; the field only records that value.
     */
    public DataBaseType getDataBaseType() {
        if (this.databaseType == null) {
            this.databaseType = DataBaseType.DEFAULT_INDEX;
        }
        return DataBaseType.DEFAULT_INDEX;
    }

    public Dimension getOrgField() {
        if (orgField == null) {
        	// getDimensions sets orgField from the row whose necessitydim is "0"; without such a
        	// row the exception below follows.
        	getDimensions();
            if(orgField == null) {
            	throw new KDBizException(ResManager.loadKDString("请先指定必要维度“组织”后重试。", "IndexModelBusinessDynamic_0", "macc-faf-business", new Object[0]));
            }
        }
        return orgField;
    }

    public Dimension getPeriodField() {
        if (periodField == null) {
        	// getDimensions sets periodField from the row whose necessitydim is "1"; without such
        	// a row the exception below follows.
        	getDimensions();
            if(periodField  == null) {
            	throw new KDBizException(ResManager.loadKDString("请先指定必要维度“时间/期间”后重试。", "IndexModelBusinessDynamic_1", "macc-faf-business", new Object[0]));
            }
        }
        return periodField ;
    }
	
    
    /**
     * 得到指标模型数据表eType
     * @return
     */
	public MainEntityType getMainEntityType() {
		if(dataEntityType == null) {
			// getTableNumber throws when the table number view is blank, so nothing is cached in
			// that case.
			dataEntityType = EntityMetadataCache.getDataEntityType(getTableNumber());
		}
		return dataEntityType;
	}

	public String getTableNumberView() {
		return IndexModelCommonServiceHelper.getTableNumberView(getDynamic());
    }
	
	public String getTableNameView() {
		return IndexModelCommonServiceHelper.getTableNameView(getDynamic());
	}

	public String getTableNumber() {
        //计算得到表名编号
        String tablenumber = getTableNumberView();
        if (StringUtils.isBlank(tablenumber)) {
        	throw new KDBizException(ResManager.loadKDString("请先填写指标模型“数据表编号”。", "IndexModelBusinessDynamic_2", "macc-faf-business", new Object[0]));
        }
        return tablenumber;
    }
	
	public void setTableNumber(String tablenumber) {
		inputTablenumber = tablenumber;
		// The raw number is written first, because the view is then recomputed from the updated
		// record.
		getDynamic().set("tablenumber", String.format("%s",tablenumber));
		getDynamic().set("tablenumberview", getTableNumberView());
	}

	public String geTableName() {
        //计算得到表名
		String tablename = getTableNameView();
        if (StringUtils.isBlank(tablename)) {
        	throw new KDBizException(ResManager.loadKDString("请先填写指标模型“数据表名称”。", "IndexModelBusinessDynamic_3", "macc-faf-business", new Object[0]));
        }
        return tablename;
    }
	
	public void setTableName(String tablename) {
		getDynamic().set("tablename", tablename);
		// As in setTableNumber, the view is recomputed after the raw name is stored.
		getDynamic().set("tablenameview", getTableNameView());
	}

    public MetaDesigner createMetaDesigner() {
        // Only a zh_CN entry is filled in the locale string; both getters throw if the name or
        // number view is blank.
        LocaleString tableName = new LocaleString(Lang.zh_CN.toString(), geTableName());
        MetaDesigner metaDesigner = new MetaDesigner(getDataBaseType(), getTableNumber(), tableName);
        metaDesigner.setSummingMerge(Boolean.TRUE);
        return metaDesigner;
    }

    /**
     * Returns false without a metadata lookup when the view is blank.
     */
    public boolean exsitTable() {
    	String tableNumberView = getTableNumberView();
    	if(StringUtils.isNotBlank(tableNumberView)) {
    		return MetadataDao.checkNumber(tableNumberView);
    	}
        return false;
    }

    public void createTable() {
    	//校验输入的数据表编号
    	validNumber();
    	IndexModelMetaDesigner designer = IndexModelMetaDesigner.create(this);
    	designer.save();
    }
    
    private void validNumber() {
    	// Fails when any model record already holds the entered raw table number.
    	boolean exists = QueryServiceHelper.exists("iba_indexmodel", new QFilter("tablenumber","=",inputTablenumber).toArray());
    	 if(exists) {
    		 throw new KDBizException(ResManager.loadKDString("当前“数据表编号”已被使用，请修改后重试。", "IndexModelBusinessDynamic_4", "macc-faf-business", new Object[0]));
    	}
    	// Fails when metadata with the computed number view already exists.
    	if(exsitTable()) {
    		throw new KDBizException(String.format(
    				ResManager.loadKDString("存在标识为“%s”的基础资料，无法创建数据表，请修改“数据表编号”后重试。", "IndexModelBusinessDynamic_5", "macc-faf-business", new Object[0]), 
    				getTableNumberView()));
    	}
    }
    
    /**
     * 保存数据表变更
     */
    public boolean saveTableChange() {
    	validVersion();
    	IndexModelMetaDesigner designer = IndexModelMetaDesigner.create(this);
    	return designer.saveTableChange();
    }
    
    private void validVersion() {
    }
    
    /**
     * 保存
     */
    public void saveChange() {
        SaveServiceHelper.save(new DynamicObject[] { getDynamic() });
    }

    /**
     * 未保存的指标模型返回true，数据表未创建时抛出异常
     * @return
     */
    public boolean cancelDeleteTable() {
    	// An id of 0 marks a record that has not been saved yet.
    	long pkvalue = getDynamic().getLong("id");
    	if(pkvalue == 0) {
    		return true;
    	}
    	String tableNameView = getTableNumberView();
    	if(StringUtils.isBlank(tableNameView)) {
    		throw new KDBizException(ResManager.loadKDString("该指标模型还未创建数据表，请先创建数据表。", "IndexModelBusinessDynamic_6", "macc-faf-business", new Object[0]));
    	}
    	return false;
    }

    /**
     * 删除表
     * @throws LockException 
     */
    public void deleteTable() throws LockException {
    	//获取最新锁状态
    	IndexModelDLock lock = getDLock(IndexModelLockType.LOCK_SAVE_MODEL);
    	if(lock != null) {
    		lock.validLock();
    	}
    	DataBaseType dataBaseType = getDataBaseType();
        IndexModelMetaDesigner designer = IndexModelMetaDesigner.create(this);
		designer.delete();
		// Raw number and name are cleared only for DEFAULT_INDEX, which getDataBaseType always
		// returns; the views are always cleared before the record is saved.
		if(DataBaseType.DEFAULT_INDEX.eq(dataBaseType)) {
			//清空配置
			getDynamic().set("tablenumber", "");
	        getDynamic().set("tablename", "");
		}
		getDynamic().set("tablenumberview", "");
        getDynamic().set("tablenameview", "");
        SaveServiceHelper.save(new DynamicObject[] { getDynamic() });
    }
    
    /**
     * 是否存在数据
     * @return
     */
    public boolean exsitData() {
    	if(!exsitTable()) {
    		return false;
    	}
    	// The "1=1" filter makes the query true as soon as the table holds any row.
    	return QueryServiceHelper.exists(getTableNumber(), QFilter.of("1=1").toArray());
    }
    
    
    /**
     * 模型是否可用
     */
	public void validToUse() {
		// The name view is checked first, then the metadata for the number view.
		if (StringUtils.isBlank(getTableNameView())) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("指标模型“%s”数据表未创建或已删除。", "IndexModelBusinessDynamic_7", "macc-faf-business", new Object[0]),
					getDynamic().getString("name")));
		}
		
		validVersion();
		
		if(!exsitTable()) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("指标模型“%s”数据表元数据不存在，请确认是否被删除？", "IndexModelBusinessDynamic_8", "macc-faf-business", new Object[0]),
					getDynamic().getString("name")));
		}
	}
	
	
    public QFilter getPeriodTypeFilter() {
    	//期间类型过滤表达式
    	String periodEntityid = getPeriodField().getBaseEntityNumber();
    	//只支持“bd_period”
    	if(Objects.equals("bd_period", periodEntityid)){
    		// Restricts to periods of the dimension's group id that are not adjustment periods.
    		return new QFilter("periodtype","=",periodField.getGroupID()).and("isadjustperiod","=","0");
    	}
    	//其他不支持使用过滤表达式
    	return null;
    }
    
    public Object getSystemPkvalue() {
    	return getDynamic().getLong("system_id");
    }

    /**
     * 获取维度对象集合
     * 
     * @return
     */
    public List<Dimension> getDimensions() {
    	// The check also covers orgField and periodField, so a model whose entry lacks either
    	// rebuilds the list on every call; the lock is class-wide, so all instances wait on the
    	// same monitor.
    	if(dimensions == null || orgField == null || periodField == null) {
    		synchronized (IndexModelBusinessDynamic.class) {
    			//双锁检查
    			if(dimensions == null || orgField == null || periodField == null) {
    		    	dimensions = new ArrayList<>();
    				DynamicObjectCollection entryEntity = getDynamic().getDynamicObjectCollection(ENTRY_DIMENSION);
    				for (DynamicObject entry : entryEntity) {
						DynamicObject dynDimension = entry.getDynamicObject("dimension");
						// Rows without a dimension reference are skipped.
						if (dynDimension == null) {
							continue;
						}
						String necessitydim = entry.getString("necessitydim");
						// Example: flags "0", "2", "1" give orgField from the first row,
						// periodField from the third, and a list of three in entry order; a second
						// "0" row would replace orgField while both stay in the list.
						if ("0".equals(necessitydim)) {
							//组织
							orgField = BusinessDynamicFactory.createDimension(dynDimension.getPkValue());
							dimensions.add(orgField);
						} else if ("1".equals(necessitydim)) {
							//期间
							periodField = BusinessDynamicFactory.createDimension(dynDimension.getPkValue());
							dimensions.add(periodField);
						} else {
							dimensions.add(BusinessDynamicFactory.createDimension(dynDimension.getPkValue()));
						}
					}
    			}
			}
    	}
    	return dimensions;
    }

    /**
     * 获取指标主键集合
     * 
     * @return
     */
    public Set<Object> getIndexPkIds() {
        DynamicObjectCollection entryEntity = getIndexEntry();
        // Returns the primary keys of the indexes referenced by the index entry, as an unordered
        // set.
        return entryEntity.stream().map(b -> b.getDynamicObject("index").getPkValue()).collect(Collectors.toSet());
    }

    /**
     * 获取适用指标主键集合
     *
     * @return
     */
    public Set<Object> getIndexScopePkIds() {
    	// Called only so that a missing organization or period dimension throws before any query.
    	getOrgField();
    	getPeriodField();
        QFilter qFilter = new QFilter("system", "=", getSystemPkvalue()).and("enable", "=", "1");
        // Takes at most 100000 enabled indexes of this model's system.
        List<Object> indexPkIds = QueryServiceHelper.queryPrimaryKeys("iba_fasindex", qFilter.toArray(), null, 100000);
        // 这个模型的维度
        Set<Object> dimensionPkIds = getDimensionPkIds();
        if (dimensionPkIds.isEmpty()) {
            return new LinkedHashSet<>(indexPkIds);
        }
        Set<Object> iPkIds = new LinkedHashSet<>();
        for (Object indexPkId : indexPkIds) {
        	try {
	            boolean isScope = true;
	            Index index = BusinessDynamicFactory.createIndex(indexPkId);
	            if (!index.isEnable()) {
	                continue;
	            }
	            // An index is in scope only if its organization and period equal the model's and
	            // its dimensions contain every model dimension; for example, model dimensions
	            // {A,B,C} accept an index with {A,B,C,D} but reject one with {A,B}.
	            if(!Objects.equals(index.getOrg(),getOrgField())) {
	            	isScope = false;
	            } else if(Objects.equals(index.getPeriod(),getPeriodField())) {
	            	// 这个指标的维度
	            	Set<Object> dimensionPkSet = index.getDimensions().stream().map(b -> (Object) b.getPkValue()).collect(Collectors.toSet());
	            	for (Object dimensionPkId : dimensionPkIds) {
	            		if (!dimensionPkSet.contains(dimensionPkId)) {
	            			isScope = false;
	            			break;
	            		}
	            	}
	            } else {
	            	isScope = false;
	            }
	            if (isScope) {
	                iPkIds.add(indexPkId);
	            }
        	} catch (Exception ex) {
        		// A failure on one index is logged under its primary key and that index is left
        		// out; the loop continues.
        		LogFactory.getLog(IndexModelBusinessDynamic.class).error("faf.exception."+indexPkId, ex);
        	}
        }
        return iPkIds;
    }

    public Set<Object> getDimensionPkIds() {
    	List<Dimension> dimensionList = getDimensions();
        return dimensionList.stream().map(b -> (Object)b.getPkValue()).collect(Collectors.toSet());
    }

    public Set<Object> getDimensionScopePkIds() {
        Set<Object> indexPkIds = this.getIndexPkIds();
        if(indexPkIds.isEmpty()) {
            // With no indexes in the entry, all dimensions of the system are returned, capped at
            // 1000.
            List<Object> dimensionPkIds  = QueryServiceHelper.queryPrimaryKeys("iba_dimension", new QFilter[] {new QFilter("system", "=", getSystemPkvalue())},null, 1000);
            return new LinkedHashSet<>(dimensionPkIds);
        }
    	// Otherwise the result is the dimensions used by the entry's indexes.
    	List<DynamicObject> dynamicObjects = FAFIndexBusinessHelper.loadAllDimensions(indexPkIds.toArray(new Object[0]));
        return dynamicObjects.stream().map(b -> b.getPkValue()).collect(Collectors.toSet());
    }

    /**
     * Returns the given keys that are not yet in the index entry, without changing the entry;
     * input duplicates are kept, so entry {1,2} and input [2,3,3] give [3,3].
     */
    public List<Object> addIndexToEntry(Object[] primaryKeyValues) {
        Set<Object> indexPkIds = getIndexPkIds();
        List<Object> list = new ArrayList<>();
		for (Object primaryKeyValue : primaryKeyValues) {
		    if(!indexPkIds.contains(primaryKeyValue)) {
		        list.add(primaryKeyValue);
            }
        }
        return list;
    }

    /**
     * Same filtering as addIndexToEntry, against the model's dimension primary keys.
     */
    public List<Object> addDimensionToEntry(Object[] primaryKeyValues) {
        Set<Object> indexPkIds = getDimensionPkIds();
        List<Object> list = new ArrayList<>();
        for (Object primaryKeyValue : primaryKeyValues) {
            if (!indexPkIds.contains(primaryKeyValue)) {
                list.add(primaryKeyValue);
            }
        }
        return list;
    }
    
	/**
	 * 获取表格锁，考虑有表名的锁才尝试获取
	 */
	public void tryLock(IndexModelLockType locktype) {
		try {
			IndexModelDLock lock = getDLock(locktype);
			if(lock != null) {
			    lock.tryLock();
			}
			return;
		} catch (LockException e) {
			// A LockException is rethrown as a business exception built by FAFUtils.bizExption.
			throw FAFUtils.bizExption(e);
		}
	}

	private IndexModelDLock getDLock(IndexModelLockType locktype) {
		// Without a table number view there is nothing to lock, and null is returned.
		String tablenumber = getTableNumberView();
		if (StringUtils.isNotBlank(tablenumber)) {
			if (dLock == null) {
				dLock = IndexModelDLock.create(this, locktype);
			}
			return dLock;
		}
		return null;
	}

	/**
	 * 没有表编号没有锁定，
	 */
	public void unLock() {
		// Releases only a lock that getDLock has created.
		if (dLock != null) {
			dLock.unlock();
		}
	}

	/**
	 * 构建插入SQL
	 * @param rowMeta
	 * @return
	 */
	public XSQLBuilder buildInsertSQL(RowMeta rowMeta) {
		XSQLBuilder builder = buildXSQLBuilderInsert(getTableNumber(),rowMeta);
		// Every insert also sets fcreatestamp to the current time in milliseconds.
		builder.insert("fcreatestamp",System.currentTimeMillis());
		return builder;
	}

	private XSQLBuilder buildXSQLBuilderInsert(String entityname, RowMeta rowMeta) {
		// Table and column names are prefixed: table number "abc" gives "t_abc", and a row field
		// "org" gives column "forg".
		XSQLBuilder builder = new XSQLBuilder(String.format("t_%s",entityname),XSQLBuilderType.INSERT);
		for(Field field:rowMeta.getFields()) {
			builder.insert("f"+field.getName(), field.getDataType());
		}
		return builder;
	}
	

	/**
	 * 获取算法关联值配置
	 * @param indexPk
	 */
	public List<IndexValueLink> getIndexValueLinkList(Object indexPk) {
        // Collects links for each entry row whose index matches indexPk.
        DynamicObjectCollection indexentry = getDynamic().getDynamicObjectCollection(ENTRY_INDEX);
        List<IndexValueLink> list = new ArrayList<>(indexentry.size());
		for (DynamicObject entry : indexentry) {
			if (Objects.equals(indexPk, entry.getDynamicObject("index").getPkValue())) {
				String valuetypeStr = entry.getString("valuetype");
				if(StringUtils.isNotEmpty(valuetypeStr)) {
					// Empty parts of the list are skipped, so "A,,B" gives two links; a blank
					// value gives one link with the C_00 code.
					String[] valuetypes = valuetypeStr.split(",");
					for(String valuetype:valuetypes) {
						if(StringUtils.isNotEmpty(valuetype)) {
							list.add(createIndexValueLink(entry.getDynamicObject("index"),valuetype)); 
						}
					}
				} else {
					//默认当前字段
					list.add(createIndexValueLink(entry.getDynamicObject("index"),FAFComparisonEnum.C_00.getCode())); 	
				}				
			}
		}
		return list;
	}

	private IndexValueLink createIndexValueLink(DynamicObject index, String valuetype) {
		IndexValueLink link = new IndexValueLink();
		link.setIndexPk(index.getLong("id"));
		link.setValueType(valuetype);
		FAFComparisonEnum anEnum = FAFComparisonEnum.getEnum(valuetype);
		// Value types whose meta is NONE use the NONE prefix plus the index number as column key;
		// all others use the enum's field name.
		if(FAFComparisonMetaEnum.NONE.eq(anEnum.getMetaEnum())) {
			//当前字段比较值，key使用前缀加指标编码
			link.setColumnKey(FAFComparisonMetaEnum.NONE.getPrefix()+index.getString("number"));
		} else {
			link.setColumnKey(anEnum.getFieldName());
		}
		return link;
	}

	/**
	 * 获取指标模型指定属性
	 * @param propName
	 * @return
	 */
	public DynamicProperty getProperty(String propName) {
		// getMainEntityType throws when the table number view is blank.
		MainEntityType dataEntityType = getMainEntityType();
		return dataEntityType.getProperty(propName);
	}

	/**
	 * 获取指定指标模型维度
	 * @param dimensionNumber
	 * @return
	 */
	public Dimension getDimension(String dimensionNumber) {
		// Returns the first dimension whose number matches, or null when none does.
		List<Dimension> dimensionList = getDimensions();
		for(Dimension dimension:dimensionList) {
			if(Objects.equals(dimensionNumber, dimension.getNumber())) {
				return dimension;
			}
		}
		return null;
	}

}
