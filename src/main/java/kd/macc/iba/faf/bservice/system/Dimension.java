/*
 * Wraps a loaded iba_dimension record and answers questions about it for the multidimensional
 * model. It reports which entity backs the dimension, that entity's number and name properties,
 * and the base query filter. It also gives the column data type and default value, and maps enum
 * values to their titles. Almost every answer starts from getDimensiontype, which is cached, as
 * are the data type and the enum map. getDataType must run before getDateTypeEnum, because only
 * that call fills the date type.
 */
package kd.macc.iba.faf.bservice.system;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.bservice.BusinessDynamic;
import kd.macc.iba.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.iba.faf.enums.FAFDimensionDateTypeEnum;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;
import kd.macc.iba.faf.fas.enums.IndexModelPeriodType;

public class Dimension extends BusinessDynamic {

	/**
	 * Passed to the loader so that create always reads iba_dimension records.
	 */
	public static final String entityName = "iba_dimension";

	private static final long serialVersionUID = -540618880031791536L;

	/**
	 * Metadata last resolved by getBaseDataEntityType; it is overwritten on each call that has a
	 * non-blank entity number.
	 */
	private IDataEntityType dataEntityType;

	private DataType dataType;

	/**
	 * Set only as a side effect of getDataType on a date dimension, so it stays null until then.
	 */
	private FAFDimensionDateTypeEnum dateTypeEnum;

	private FAFDimensionTypeEnum dimensiontype;

	/**
	 * Enum value-to-title map, built lazily on first use and never rebuilt afterwards.
	 */
	private Map<String, String> idToName;

	private Dimension(DynamicObject dynamic) {
		super(dynamic);
	}

	/**
	 * The constructor is private, so this factory is the only way to build an instance, and it
	 * always loads through the factory with this entity name.
	 */
	public static Dimension create(Object object) {
		DynamicObject dynamic = BusinessDynamicObjectFactory.loadDynamicObject(object, entityName);
		return new Dimension(dynamic);
	}

	/***
	 * 获取维度行上所定义的维度字段
	 * 
	 * @return
	 */
	public Map<String, String> getAvailableFields() {
		// An empty entry list yields an empty map, never null; a repeated field number keeps the
		// last row's name.
		DynamicObjectCollection dynamicObjects = getDynamic().getDynamicObjectCollection("dimensionentryentity");
		Map<String, String> map = new LinkedHashMap<>(dynamicObjects.size());
		if (!dynamicObjects.isEmpty()) {
			map = new HashMap<>(dynamicObjects.size());
			for (DynamicObject dynObject : dynamicObjects) {
				map.put(dynObject.getString("fieldnumber"), dynObject.getString("fieldname"));
			}
		}
		return map;
	}

	/***
	 * 获取维度的类别
	 * 
	 * @return
	 */
	public FAFDimensionTypeEnum getDimensiontype() {
		if (dimensiontype == null) {
			// Read once from the "dimensiontype" string and kept for later calls.
			dimensiontype = FAFDimensionTypeEnum.getEnum(getDynamic().getString("dimensiontype"));
		}
		return dimensiontype;
	}

	/**
	 * 获取维度实体编码
	 * 
	 * @return
	 */
	public String getBaseEntityNumber() {
		FAFDimensionTypeEnum dimensionTypeEnum = getDimensiontype();
		if (dimensionTypeEnum == null) {
			return null;
		}
		// DATABASE uses its configured source entity and DATE has no entity, so it returns "". Any
		// type not listed, such as OTHER or DENUMS, falls through to null.
		switch (dimensionTypeEnum) {
		case DATABASE:
			return getDynamic().getString("dimensionsource_id");
		case ASSISTANTDATA:
			return "bos_assistantdata_detail";
		case PERIOD:
			return "iba_analysisperiod";
		case DATE:
			return "";
		}
		return null;
	}

	public IDataEntityType getBaseDataEntityType() {
		// 按实体编码获取元数据
		String baseEntityNumber = getBaseEntityNumber();
		// A blank number (DATE or an unlisted type) skips the lookup and returns whatever was
		// stored before, null if nothing was.
		if (StringUtils.isNotBlank(baseEntityNumber)) {
			dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityNumber);
		}
		return dataEntityType;
	}

	public String getNumberProperty() {
		IDataEntityType dataEntityType = getBaseDataEntityType();
		// Base data answers with its number property and bills with their bill number field;
		// anything else, including no metadata, gives "".
		if (dataEntityType instanceof BasedataEntityType) {
			return ((BasedataEntityType) dataEntityType).getNumberProperty();
		}
		if (dataEntityType instanceof BillEntityType) {
			return ((BillEntityType) dataEntityType).getBillNo();
		}
		return "";
	}

	public String getNameProperty() {
		IDataEntityType dataEntityType = getBaseDataEntityType();
		if (dataEntityType instanceof BasedataEntityType) {
			return ((BasedataEntityType) dataEntityType).getNameProperty();
		}
		return "";
	}

	public AbstractMap.SimpleEntry<String, String> getDefaultField() {
		List<String> numberlist = new ArrayList<>(1);
		List<String> namelist = new ArrayList<>(1);
		Map<String, String> availableFields = getAvailableFields();

		String nameProperty = getNameProperty();

		// Example: name property "name" with available fields {"name":"Name"} gives
		// ("name","Name"). If "name" is not among the dimension's fields, both lists stay empty
		// and the pair is ("","").
		if (StringUtils.isNotBlank(nameProperty)) {
			String namePropertyDisplay = availableFields.get(nameProperty);
			if (StringUtils.isNotBlank(namePropertyDisplay)) {
				numberlist.add(nameProperty);
				namelist.add(namePropertyDisplay);
			}

			String number = String.join(",", numberlist);
			String name = String.join(",", namelist);
			return new AbstractMap.SimpleEntry<>(number, name);
		}
		return new AbstractMap.SimpleEntry<>("", "");
	}

	/***
	 * 是否日期类型
	 * 
	 * @return
	 */
	public boolean isDate() {
		return FAFDimensionTypeEnum.DATE.eq(getDimensiontype());
	}

	/***
	 * 获取期间类型
	 * 
	 * @return
	 */
	public IndexModelPeriodType getPeriodType() {
		// The entity number is mapped to a period type; for a DATE dimension that number is "".
		return IndexModelPeriodType.getEnum(getBaseEntityNumber());
	}

	/***
	 * 获取辅助资料组ID
	 * 
	 * @return
	 */
	public Long getAssistanttype() {
		return getDynamic().getLong("assistantsource_id");
	}

	/**
	 * 获取基础资料过滤组ID
	 * 
	 * @return
	 */
	public Object getGroupID() {
		return getDynamic().get("group_id");
	}

	/***
	 * 构建维度基础过滤条件，只与基础资料相关
	 * 
	 * @param notContainsAdjust 不包含调整期间
	 * @return 维度基础过滤条件
	 */
	public QFilter getOriginQFilter(boolean notContainsAdjust) {
		FAFDimensionTypeEnum dimensiontype = getDimensiontype();
		// Example: a group field "group" with group id 5 on bd_period, with notContainsAdjust
		// true, gives group = 5 and isadjustperiod = "0". Without a group field or id, only
		// iba_analysisperiod with notContainsAdjust gets isadjust = "0". Every other case returns
		// null, meaning no filter.
		if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
			String grouptype = getDynamic().getString("typefield");
			// 对期间排除调整期的过滤条件
			if (StringUtils.isNotEmpty(grouptype) && getGroupID() != null) {
				QFilter qFilter = new QFilter(grouptype, "=", getGroupID());
				if (notContainsAdjust && "bd_period".equals(getBaseEntityNumber())) {
					qFilter = qFilter.and("isadjustperiod", "=", "0");
				}
				return qFilter;
			} else if (notContainsAdjust && "iba_analysisperiod".equals(getBaseEntityNumber())) {
				return new QFilter("isadjust", "=", "0");
			}
		} else if (FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {
			DynamicObject assistant = getDynamic().getDynamicObject("assistantsource");
			// Assistant data is limited to items of the configured assistant group, matched by
			// that group's primary key.
			return new QFilter("group", "=", assistant.getPkValue());
		}
		return null;
	}

	/***
	 * 获取默认维度字段在多维模型中数据类型
	 * 
	 * @return
	 */
	public DataType getDataType() {
		// The result is cached. OTHER and DENUMS store text, while assistant data and periods
		// store long ids. DATABASE follows the type of the source entity's primary key, and any
		// other type throws.
		if (dataType == null) {
			FAFDimensionTypeEnum dimensiontype = getDimensiontype();
			if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(dimensiontype)
					|| FAFDimensionTypeEnum.PERIOD.eq(dimensiontype)) {
				dataType = DataType.LongType;
			} else if (FAFDimensionTypeEnum.OTHER.eq(dimensiontype)
					|| FAFDimensionTypeEnum.DENUMS.eq(dimensiontype)) {
				dataType = DataType.StringType;
			} else if (FAFDimensionTypeEnum.DATE.eq(dimensiontype)) {
				dataType = DataType.DateType;
				dateTypeEnum = FAFDimensionDateTypeEnum.getEnum(getDynamic().getString("datetype"));
			} else if (FAFDimensionTypeEnum.DATABASE.eq(dimensiontype)) {
				IDataEntityType dataEntityType = getBaseDataEntityType();
				ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
				if (primaryKey instanceof VarcharProp) {
					dataType = DataType.StringType;
				} else { //主键属性为IdProp/LongProp
					dataType = DataType.LongType;
				}
			} else {
				throw new KDBizException("not support this dimensiontype.");
			}
		}
		return dataType;
	}

	public FAFDimensionDateTypeEnum getDateTypeEnum() {
		return dateTypeEnum;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		BusinessDynamic dataSync = (BusinessDynamic) o;
		return Objects.equals(getPkValue(), dataSync.getPkValue());
	}

	/***
	 * 获取该维度在多维模型字段上的默认值
	 * 
	 * @return
	 */
	public Object getFieldDefaultValue() {
		DataType type = getDataType();
		// Example: string dimensions default to the Character ' ', long ones to 0L, and date
		// dimensions to null.
		if (DataType.StringType.equals(type)) {
			return ' ';
		} else if (DataType.LongType.equals(type)) {
			return 0L;
		}
		return null;
	}


	public List<ValueMapItem> getComboItems() {
		// Only enumerated dimensions have items, each built from an enum row's value and title;
		// other types get an empty list.
		if (FAFDimensionTypeEnum.DENUMS.eq(getDimensiontype())) {
			//获取枚举值项
			DynamicObjectCollection entryentityenums = getDynamic().getDynamicObjectCollection("entryentityenums");
			return entryentityenums.stream()
					.map(dy -> new ValueMapItem(null, dy.getString("value"), new LocaleString(dy.getString("title"))))
					.collect(Collectors.toList());
		}
		return Collections.emptyList();

	}

	public Map<String, String> getIdToName() {
		if (idToName == null) {
			idToName = new HashMap<>();
			// For a non-enumerated dimension the cached map stays empty.
			if (FAFDimensionTypeEnum.DENUMS.eq(getDimensiontype())) {
				//获取枚举值项
				DynamicObjectCollection entryentityenums = getDynamic().getDynamicObjectCollection("entryentityenums");
				for (DynamicObject entry : entryentityenums) {
					idToName.put(entry.getString("value"), entry.getString("title"));
				}
			}
		}
		return idToName;
	}

	public String convertToName(String key) {
		// Unknown keys, and all keys of non-enumerated dimensions, come back unchanged. For
		// example, a row with value "1" and title "Yes" turns "1" into "Yes", while "7" with no
		// row stays "7".
		if (FAFDimensionTypeEnum.DENUMS.eq(getDimensiontype())) {
			//获取枚举值项
			return getIdToName().getOrDefault(key, key);
		}
		return key;
	}


	/**
	 * 解析维度筛选框的值
	 *
	 * @param comparevTag
	 * @return
	 */
	public String[] parseFilterValues(String comparevTag) {
		String regex = ",";
		// Free-text OTHER values are separated by newlines, and all other types by commas.
		if (FAFDimensionTypeEnum.OTHER.eq(getDimensiontype())) {
			regex = "\n";
		}
		String[] split;
		if (StringUtils.isNotEmpty(comparevTag)) {
			// Example: ",a,b" becomes ["a","b"]. Only one leading comma is removed, and
			// String.split drops trailing empty items, so "a,b," also gives ["a","b"].
			if (comparevTag.startsWith(",")) {
				comparevTag = comparevTag.substring(1);
			}
			split = comparevTag.split(regex);
		} else {
			// A null or empty input gives an empty array rather than null.
			split = new String[]{};
		}
		return split;
	}
}
