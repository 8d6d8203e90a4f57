/*
 * Describes how an entity data source is read. It builds an ORM input over the source entity with
 * the data source's filters plus the run parameters' filters. That input selects id, every field
 * the transfers read, the source measures and, when dimensions come from sub-entry flex items, the
 * entry id. A second optional input reads those flex item values with their entry id. It also
 * reports whether transfers span several collection entries, lists measure transfers that read
 * header fields, builds the sync condition over the scheme's measures, and lists candidate source
 * fields for configuring dimensions and measures.
 */
package kd.macc.iba.faf.datasync.exec.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Input;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.datasource.dynamic.DataSource;
import kd.macc.iba.faf.datasource.dynamic.EntityDataSource;
import kd.macc.iba.faf.datasync.exec.data.DataSyncCondition;
import kd.macc.iba.faf.datasync.exec.data.DataSyncModel;
import kd.macc.iba.faf.datasync.exec.data.DataSyncParams;
import kd.macc.iba.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.iba.faf.datasync.exec.data.DataSyncTransfer;

/**
 * 实体数据源的取数方案：从数据源实体按组织、期间及数据源过滤条件读取源数据
 */
public class EntitySyncSchema extends DataSyncSchema<EntityDataSource> {

    private static final long serialVersionUID = 1458873719590346802L;

    /**
     * 子分录辅助项维度的分录 id 字段
     */
    private static final String ENTRYID_DIM = "_entryid_dim";

    public EntitySyncSchema(DynamicObject schemaDynamic, DataSyncModel syncModel, DataSource dataSource) {
        super(schemaDynamic, syncModel, dataSource);
    }

    @Override
    public List<List<Input>> getInputs(DataSyncParams params) {
        List<QFilter> qFilters = getDataSource().getQFilters();
        qFilters.addAll(getParamsQFilters(params));
        OrmInput ormInput = new OrmInput("faf-sync-data-entity-input", getDataSource().getEntityNumber(),
                getSelectFields(), qFilters.toArray(new QFilter[0]));
        // The result is one group holding one input, so the executor runs a single step for this
        // scheme.
        return Collections.singletonList(Collections.singletonList(ormInput));
    }

    /**
     * 查询字段：id 及各取数转换读取的源字段
     */
    public String getSelectFields() {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        for (DataSyncTransfer transfer : getDataTransfers()) {
            // Types 2 and 4 read several source fields, type 3 is a constant and reads none, and
            // other types read their single source field if one is set. The LinkedHashSet drops
            // duplicates, so two transfers on the same field select it once.
            String type = transfer.getTransferType() == null ? "1" : transfer.getTransferType();
            if ("2".equals(type) || "4".equals(type)) {
                fields.addAll(transfer.getSourceFields());
            } else if (!"3".equals(type) && StringUtils.isNotEmpty(transfer.getSourceFieldName())) {
                fields.add(transfer.getSourceFieldName());
            }
        }
        fields.addAll(getSourceMeasures());
        if (!getDimFlexFields().isEmpty()) {
            // The entry id is selected under the ENTRYID_DIM alias only when some dimension field
            // uses the dim_ form.
            fields.add("entryentity.id as " + ENTRYID_DIM);
        }
        return String.join(",", fields);
    }

    /**
     * 子分录辅助项维度（源字段 dim_辅助项-属性）的辅助项
     */
    public Set<String> getDimFlexFields() {
        Set<String> set = new LinkedHashSet<>();
        for (DynamicObject entry : getDimensionMapEntry()) {
            String field = entry.getString("dimensionfield");
            if (StringUtils.isNotEmpty(field) && field.startsWith("dim_")) {
                // For a dimension field dim_X-attr, the flex item X is kept by cutting the dim_
                // prefix and taking the text before the first hyphen. For example, dim_A1-name
                // gives A1.
                set.add(field.substring("dim_".length()).split("-")[0]);
            }
        }
        return set;
    }

    /**
     * 子分录辅助项的值：分录 id、辅助项、值；没有子分录辅助项维度时为 null
     */
    public Input getDimInput(DataSyncParams params) {
        Set<String> dimFlexFields = getDimFlexFields();
        if (dimFlexFields.isEmpty()) {
            return null;
        }
        List<QFilter> qFilters = getDataSource().getQFilters();
        qFilters.addAll(getParamsQFilters(params));
        // Only sub-entry rows whose flex item is one of the configured items are read, on top of
        // the same filters as the main input.
        qFilters.add(new QFilter("entryentity.subentryentity.flexfield", "in", dimFlexFields));
        return new OrmInput("faf-sync-data-entity-dim", getDataSource().getEntityNumber(),
                "entryentity.id as entryid, entryentity.subentryentity.flexfield as flexfield, entryentity.subentryentity.value as value",
                qFilters.toArray(new QFilter[0]));
    }

    /**
     * 源字段分布在两个及以上分录上时，一条源数据会按分录展开为多行
     */
    public boolean isConfigMultiEntry() {
        Set<String> entries = new LinkedHashSet<>();
        for (DataSyncTransfer transfer : getDataTransfers()) {
            // Only source fields whose first dotted segment is a collection property count as
            // entry fields. Header fields, and references such as org.number, return null.
            String entry = entryOf(transfer.getSourceFieldName());
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries.size() > 1;
    }

    /**
     * 取表头字段的度量：多分录展开时只在每条源数据的第一行保留
     */
    public List<DataSyncTransfer> getMultiEntryDataTransfers() {
        Set<String> measures = new LinkedHashSet<>();
        for (DynamicObject entry : getMeasureMapEntry()) {
            measures.add(entry.getString("measure.number"));
        }
        List<DataSyncTransfer> list = new ArrayList<>();
        for (DataSyncTransfer transfer : getDataTransfers()) {
            String type = transfer.getTransferType() == null ? "1" : transfer.getTransferType();
            // Selects type 1 or untyped transfers that target one of the scheme's measures and
            // read a header field, meaning a non-empty source field with no collection entry
            // prefix.
            if (measures.contains(transfer.getFieldName()) && "1".equals(type)
                    && StringUtils.isNotEmpty(transfer.getSourceFieldName()) && entryOf(transfer.getSourceFieldName()) == null) {
                list.add(transfer);
            }
        }
        return list;
    }

    private String entryOf(String sourceField) {
        if (StringUtils.isEmpty(sourceField) || !sourceField.contains(".")) {
            return null;
        }
        String first = sourceField.split("\\.")[0];
        IDataEntityProperty property = getDataSource().getFieldType(first);
        return property instanceof DynamicCollectionProperty ? first : null;
    }

    /**
     * 同步条件：取数方案的 synccondition，不满足时方案的度量置零
     */
    public DataSyncCondition getDataSyncCondition() {
        List<String> measures = new ArrayList<>();
        for (DynamicObject entry : getMeasureMapEntry()) {
            measures.add(entry.getString("measure.number"));
        }
        // The condition text is the scheme record's synccondition. The measures are the scheme's
        // measure numbers, which SyncConditionMapFunction zeroes in rows that fail.
        return new DataSyncCondition(getDynamic().getString("synccondition"), measures);
    }

    /**
     * 可选的源字段：字段名到名称；给出维度时只列引用该维度来源实体的字段
     */
    @Override
    public Map<String, String> matchFields(Object dimensionPkvalue) {
        String baseEntity = null;
        if (dimensionPkvalue != null) {
            DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionPkvalue, "iba_dimension");
            // With a dimension, its source entity id is compared with each basedata property's
            // complex type name. Without a dimension, or if none is found, every field is listed.
            baseEntity = dimension == null ? null : dimension.getString("dimensionsource_id");
        }
        Map<String, String> map = new LinkedHashMap<>();
        collectFields(EntityMetadataCache.getDataEntityType(getDataSource().getEntityNumber()), "", baseEntity, map);
        return map;
    }

    private void collectFields(DynamicObjectType type, String prefix, String baseEntity, Map<String, String> map) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                // Collection properties are not listed themselves. Their item fields are listed
                // recursively with the entry name and a dot as prefix, for example
                // entryentity.amount.
                collectFields(((DynamicCollectionProperty) property).getItemType(), prefix + property.getName() + ".", baseEntity, map);
            } else if (baseEntity == null || (property instanceof BasedataProp
                    && Objects.equals(baseEntity, ((DynamicComplexProperty) property).getComplexTypeName()))) {
                // The display name is used for dynamic properties; other properties fall back to
                // their name.
                map.put(prefix + property.getName(), property instanceof DynamicProperty ? ((DynamicProperty) property).getDisplayName() : property.getName());
            }
        }
    }

    /**
     * 可选的源度量字段：数值字段
     */
    @Override
    public List<ComboItem> matchMeasureFields() {
        List<ComboItem> items = new ArrayList<>();
        Map<String, String> fields = new LinkedHashMap<>();
        collectFields(EntityMetadataCache.getDataEntityType(getDataSource().getEntityNumber()), "", null, fields);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            IDataEntityProperty property = getDataSource().getFieldType(field.getKey());
            Class<?> javaType = property == null ? null : property.getPropertyType();
            // Only numeric, non-reference properties qualify, and fields named id at any level are
            // excluded.
            if (javaType != null && Number.class.isAssignableFrom(javaType) && !(property instanceof DynamicComplexProperty)
                    && !"id".equals(property.getName())) {
                items.add(new ComboItem(new LocaleString(field.getValue()), field.getKey()));
            }
        }
        return items;
    }

    /**
     * 与度量编号同名的源度量字段；没有时为 null
     */
    @Override
    public Object matchMeasureField(Object measurePkvalue) {
        DynamicObject measure = BusinessDataServiceHelper.loadSingleFromCache(measurePkvalue, "iba_measure");
        if (measure == null) {
            return null;
        }
        String number = measure.getString("number");
        // The measure number is compared with the full field path, so only a field whose path
        // equals the number, such as a header field of that name, is returned.
        for (ComboItem item : matchMeasureFields()) {
            if (Objects.equals(number, item.getValue())) {
                return item.getValue();
            }
        }
        return null;
    }
}
