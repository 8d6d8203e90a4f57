/*
 * Adds entry-grid columns to a form at runtime. Each column becomes a field in the form's runtime
 * entity metadata, a dynamic property on the entry type, and an algo field for row metadata.
 * addField and addComboField must be called before the form hooks run. After that, initialize
 * builds the runtime controls, getEntityType puts the collected properties into a cloned entity
 * type, and afterCreateNewData sends the column layout to the client. The properties, fields and
 * entryAp lists are filled together by addFieldAp, so they stay in step with each other.
 */
package kd.macc.iba.faf.bservice.meta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.FeatureOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.entity.property.AccountProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.macc.iba.faf.designer.meta.ColumnProp;

/**
 * <p>
 * 动态实体AP构造器，用于构建动态实体和分录
 * </p>
 */
public class DynamicEntryApBuilder {

	private final IFormView view;
	private final String entryKey;
	/**
	 * Every property is injected by getEntityType, including the companion _id properties for
	 * basedata fields.
	 */
	private List<DynamicProperty> properties;
	/**
	 * One algo field per column, in the order the columns were added. Basedata columns are typed
	 * as Long, and companion id properties are not included.
	 */
	private List<Field> fields;
	private EntityMetadata entityMeta;
	private EntryAp entryAp;

	/**
	 * 构造器
	 *
	 * @param view
	 * @param entryKey
	 */
	public DynamicEntryApBuilder(IFormView view, String entryKey) {
		this.view = view;
		this.entryKey = entryKey;
		this.entryAp = new EntryAp();
		this.entryAp.setKey(entryKey);
		this.properties = new ArrayList<>();
		this.fields=new ArrayList<>();
		// The view gives an entity number. It is turned into a metadata id and then into the
		// runtime entity metadata that added fields are attached to.
		String entityid = MetadataDao.getIdByNumber(view.getEntityId(), MetaCategory.Entity);
		this.entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityid, MetaCategory.Entity);
	}

	/** 初始化 */
	public void initialize() {
		// Builds a runtime control for every field added so far, appends them to the grid and
		// indexes them so the view can find them by key. Fields added later are not shown.
		EntryGrid entryContainer = this.getView().getControl(entryKey);
		List<Control> items = buildControlList();
		entryContainer.getItems().addAll(items);
		this.getView().createControlIndex(items);
	}

	/**
	 * 获取动态实体
	 *
	 * @param e
	 */
	public void getEntityType(GetEntityTypeEventArgs e) {
		try {
			MainEntityType oldMainType = (MainEntityType) e.getOriginalEntityType();
			MainEntityType newMainType = (MainEntityType) oldMainType.clone();
			// 克隆实体类型，主要是因为MainEntityType和里面的属性都是单例对象，需要clone所有涉及属性
			EntryType entryType = (EntryType) newMainType.getAllEntities().get(entryKey);
			for (DynamicProperty property : properties) {
				// Marks each property as not persisted, so the dynamic columns are never loaded
				// from or saved to the database.
				property.setDbIgnore(true);
				property.setAlias("");
				entryType.addProperty(property);
			}
			// The property indexes are rebuilt without the cache because properties were added to
			// the clone after it was made.
			newMainType.createPropIndexsNoCache();
			e.setNewEntityType(newMainType);
		} catch (CloneNotSupportedException exp) {
			throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
		}

	}

	/**
	 * 创建数据之后
	 *
	 */
	public void afterCreateNewData() {
		Map<String, Object> control = this.getEntryAp().createControl();
		List<Object> list = (List<Object>) control.get("columns");
		// The seq column is put first so the row number leads the grid, ahead of every added
		// field.
		list.add(0, genRKColumn());

		// createGridColumns
		Map<String, Object> entryEntityMap = new HashMap<String, Object>();
		// 设置分录key容器中的交叉表key
		entryEntityMap.put("rk", "rk");
		entryEntityMap.put("seq", "seq");
		entryEntityMap.put("columns", list);
		entryEntityMap.put("defaultrows", "1");
		IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
		// Sends the column layout to the client grid before its own methods run, using the same
		// columns that the entryAp produced.
		clientViewProxy.preInvokeControlMethod(this.entryKey, "createGridColumns", new Object[] { entryEntityMap });
	}

	/**
	 * 设置为必录字段(View模式）
	 *
	 * @param fieldKey
	 *            字段key
	 */
	public void setMustInput(String fieldKey) {
		EntryGrid control = this.getView().getControl(entryKey);
		control.setMustInput(fieldKey, true);
	}

	/**
	 * 添加自定义下拉列表字段
	 *
	 * @return
	 */
	public EntryFieldAp addComboField(String key, LocaleString name, List<ComboItem> items) {
		ComboField field = new ComboField();
		field.setId(key);
		field.setKey(key);
		field.setName(name);
		// The combo uses its key as its id and allows values of up to 50 characters.
		field.setMaxLength(50);
		field.setItems(items);
		return this.addFieldAp(field);
	}

	/**
	 * 使用元数据创建的列字段添加动态列
	 *
	 * @param columnProp
	 *            字段参数
	 * @return
	 */
	public EntryFieldAp addField(ColumnProp columnProp) {
		// The column's own createField decides the field kind. For example, a
		// DimensionDynamicField returns a cached required field of the kind its type calls for.
		return this.addFieldAp(columnProp.createField());
	}

	private EntryFieldAp addFieldAp(kd.bos.metadata.entity.commonfield.Field<?> field) {
		// Registers the field in the runtime entity metadata, links it back, and then creates its
		// matching property and algo field.
		this.entityMeta.getItems().add(field);
		field.setEntityMetadata(this.entityMeta);
		// 创建一个动态property
		this.createDynamicProperty(field);

		EntryFieldAp fieldAp = new EntryFieldAp();
		fieldAp.setField(field);
		fieldAp.setId(field.getId());
		fieldAp.setKey(field.getKey());
		fieldAp.setName(field.getName());
		fieldAp.setFieldId(field.getId());
		// Changes to the value raise update events. Basedata pickers allow only one selection and
		// offer no quick add, and each column is 200px wide.
		fieldAp.setFireUpdEvt(Boolean.TRUE);
		fieldAp.setF7MultipleSelect(Boolean.FALSE);
		fieldAp.setQuickAddNew(Boolean.FALSE);
		fieldAp.setWidth(new LocaleString("200px"));
		this.entryAp.getItems().add(fieldAp);
		return fieldAp;
	}

	private IFormView getView() {
		return view;
	}

	private EntryAp getEntryAp() {
		return entryAp;
	}

	/**
	 * 生成行号字段
	 *
	 * @return
	 */
	public Map<String, Object> genRKColumn() {
		// A row-number column bound to seq, 50 wide, visible, with filtering and sorting turned
		// off.
		Map<String, Object> map = new HashMap<>(4);
		map.put("dataIndex", "seq");
		map.put("header", new LocaleString("#"));
		map.put("visible", Boolean.TRUE);
		map.put("filter", Boolean.FALSE);
		map.put("sort", Boolean.FALSE);
		map.put("width", 50);
		return map;
	}

	private List<Control> buildControlList() {
		List<Control> list = new ArrayList<>();
		List<ControlAp<?>> items = this.getEntryAp().getItems();
		for (ControlAp<?> fieldAp : items) {
			Control control = fieldAp.buildRuntimeControl();
			// Field editors are bound to the entry key so they edit entry rows rather than header
			// fields.
			if (control instanceof FieldEdit) {
				((FieldEdit) control).setEntryKey(this.entryKey);
			}
			list.add(control);
		}
		return list;
	}

	private void createDynamicProperty(kd.bos.metadata.entity.commonfield.Field<?> field) {
		if (field instanceof BasedataField) {
			// Resolves the referenced entity number from the field's base entity id and loads its
			// entity type, which becomes the property's complex type.
			String number = new MetadataReader().getEntityNumberById(((BasedataField) field).getBaseEntityId());
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(number);
			BasedataProp bdProp;
			// The account entity gets an AccountProp that shows full names. Assistant fields get
			// an AssistantProp that carries their type id, and all other basedata fields get a
			// plain BasedataProp.
			if ("bd_accountview".equals(number)) {
				bdProp = new AccountProp();
				((AccountProp) bdProp).setDisplayFullname(true);
			} else if (field instanceof AssistantField) {
				bdProp = new AssistantProp();
				((AssistantProp)bdProp).setAsstTypeId(((AssistantField)field).getAsstTypeId());
			}else{
				bdProp = new BasedataProp();
			}
			bdProp.setName(field.getKey());
			bdProp.setDisplayName(field.getName());
			bdProp.setDisplayProp("name");
			bdProp.setFeatures(FeatureOption.Copyable.getValue());
			bdProp.setBaseEntityId(number);
			bdProp.setComplexType(dataEntityType);
			this.properties.add(bdProp);
			fields.add(new Field(bdProp.getName(), DataType.LongType));
			// A companion id property is named after the key plus _id, for example dept_id. It is
			// Long when the referenced primary key is a LongProp and Varchar otherwise, and it is
			// linked as the reference id property.
			ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
			PKFieldProp pkProp;
			if (primaryKey instanceof LongProp) {
				pkProp = new LongProp();
			} else {
				pkProp = new VarcharProp();
			}
			pkProp.setName(bdProp.getName() + "_id");
			bdProp.setRefIdProp(pkProp);
			bdProp.setRefIdPropName(pkProp.getName());
			this.properties.add(pkProp);
		} else if (field instanceof ComboField) {
			ComboProp prop = new ComboProp();
			prop.setName(field.getKey());
			prop.setDisplayName(field.getName());
			prop.setFeatures(FeatureOption.Copyable.getValue());
			// Each combo item is copied into a ValueMapItem with its image key, value and caption.
			List<ComboItem> items = ((ComboField) field).getItems();
			List<ValueMapItem> comboItems = new ArrayList<>(items.size());
			for (ComboItem item : items) {
				comboItems.add(new ValueMapItem(item.getImageKey(), item.getValue(), item.getCaption()));
			}
			prop.setComboItems(comboItems);
			this.properties.add(prop);
			fields.add(new Field(prop.getName(), DataType.StringType));
		} else if (field instanceof DateField) {
			DateProp prop = new DateProp();
			prop.setName(field.getKey());
			prop.setDisplayName(field.getName());
			prop.setFeatures(FeatureOption.Copyable.getValue());
			this.properties.add(prop);
			fields.add(new Field(prop.getName(), DataType.DateType));
		} else if (field instanceof DateTimeField) {
			DateTimeProp prop = new DateTimeProp();
			prop.setName(field.getKey());
			prop.setDisplayName(field.getName());
			prop.setFeatures(FeatureOption.Copyable.getValue());
			this.properties.add(prop);
			fields.add(new Field(prop.getName(), DataType.TimestampType));
		}else {
			TextProp prop = new TextProp();
			prop.setName(field.getKey());
			prop.setDisplayName(field.getName());
			prop.setFeatures(FeatureOption.Copyable.getValue());
			this.properties.add(prop);
			fields.add(new Field(prop.getName(), DataType.StringType));
		}
	}

	/**
	 * Columns appear in the order the fields were added. The result is empty if no field has been
	 * added.
	 */
	public RowMeta getRowMeta(){
		return new RowMeta(fields.toArray(new Field[0]));
	}
}
