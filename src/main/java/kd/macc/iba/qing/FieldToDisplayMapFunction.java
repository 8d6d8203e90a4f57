/*
 * Rewrites dataset rows so that base-data id columns and combo columns carry display text instead
 * of stored values. The constructor checks the source row metadata against the entity's properties
 * once. For each combo column it records a value-to-name table, and for each base-data column a
 * lookup target with an empty cache. It also builds output metadata in which base-data columns
 * become strings. map then copies each row and replaces those columns, filling the base-data
 * caches lazily through lazyGet, so the caches last as long as this function instance.
 */
package kd.macc.iba.qing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * MapFunction
 * - 此处将基础资料字段的id、枚举字段的值转化为显示的str。
 */
public class FieldToDisplayMapFunction extends MapFunction {

    private static final long serialVersionUID = 5296327359785009193L;

    /**
     * Column index to combo value-to-name table; filled only in the constructor.
     */
    private final Map<Integer, Map<Object, Object>> mapMap = new HashMap<>();
    /**
     * Column index to an id-to-display-value cache for base-data columns. It starts empty and
     * grows in lazyGet by one entry per distinct id seen, including ids with no match.
     */
    private final Map<Integer, Map<Object, Object>> baseMap = new HashMap<>();
    private final Map<Integer, String> entityNameMap = new HashMap<>();
    private final Map<Integer, String> displayPropMap = new HashMap<>();

    private final RowMeta resultRowMeta;

    public FieldToDisplayMapFunction(RowMeta sourceRowMeta, MainEntityType mainEntityType) {
        setSourceRowMeta(sourceRowMeta);
        final Field[] fields = sourceRowMeta.getFields();
        Field[] copyFields = new Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
            final Field field = fields[i];
            // Every column starts as an unchanged copy, and only base-data columns are replaced
            // below, so combo columns keep their string type.
            copyFields[i] = field.copy();
            // 示例：基础资料处理，遍历每个字段，如果是longType就去查看一下，看是否是基础资料字段。
            if (DataType.LongType.equals(field.getDataType())) {
                final DynamicProperty property = mainEntityType.getProperty(field.getName());
                if (property instanceof BasedataProp) {
                    baseMap.put(i,new HashMap<>());
                    entityNameMap.put(i,((BasedataProp) property).getBaseEntityId());
                    displayPropMap.put(i,((BasedataProp) property).getDisplayProp());
                    Field copy = field.copy();
                    copy.setDataType(DataType.StringType);
                    copyFields[i] = copy;
                }
            }
            // 处理枚举的显示字段 - simple示例
            else if (DataType.StringType.equals(field.getDataType())) {
                final DynamicProperty property = mainEntityType.getProperty(field.getName());
                if (property instanceof ComboProp) {
                    final List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
                    Map<Object, Object> map = new HashMap<>(comboItems.size());
                    for (ValueMapItem comboItem : comboItems) {
                        map.put(comboItem.getValue(), comboItem.getName().toString());
                    }
                    mapMap.put(i, map);
                }
            }
        }
        resultRowMeta = new RowMeta(copyFields);
    }

    @Override
    public RowX map(RowX row) {
        RowX copy = row.copy();
        final Set<Map.Entry<Integer, Map<Object, Object>>> entries = mapMap.entrySet();
        for (Map.Entry<Integer, Map<Object, Object>> entry : entries) {
            // A combo value missing from the item table, or a null value, becomes null because the
            // lookup is a plain map get.
            copy.set(entry.getKey(), entry.getValue().get(row.get(entry.getKey())));
        }
        final Set<Map.Entry<Integer, Map<Object, Object>>> entrySet = baseMap.entrySet();
        for (Map.Entry<Integer, Map<Object, Object>> entry : entrySet) {
            copy.set(entry.getKey(), lazyGet(entry,row.get(entry.getKey())));
        }
        return copy;
	}

    private Object lazyGet(Map.Entry<Integer, Map<Object, Object>> entry,Object val) {
        final Map<Object, Object> objectMap = entry.getValue();
        // Using containsKey rather than a null check lets a cached null for an unknown id stop
        // repeat queries.
        if (objectMap.containsKey(val)) {
            return objectMap.get(val);
        } else {
            final String entityname = entityNameMap.get(entry.getKey());
            final String displayProp = displayPropMap.get(entry.getKey());
            final QFilter idFilter = new QFilter("id", "=", val);
            // Reads only the display property of the record whose id equals the value, at most one
            // row; the try closes the dataset.
            try (DataSet dataSet = ORM.create().queryDataSet("faf.FieldToTextMapFunction", entityname, displayProp, idFilter.toArray(), null, 1)) {
                final Object name;
                if (dataSet.hasNext()) {
                    name = dataSet.next().get(displayProp);
                } else {
                    name = null;
                }
                objectMap.put(val, name);
                return name;
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
