/*
 * Part of the platform stand-in: runs an ORM query over the store's records. Select fields are
 * property paths with an optional alias ("org.name as orgname"); a path through an entry gives one
 * row per entry row. Filters are tested on every record (a path through an entry that is not
 * selected matches when any entry row does); "f desc, g" orders the rows.
 */
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.orm.query.QFilter;

/**
 * Answers queries from the records DataStore holds, joining entry rows and filtering, sorting and
 * cutting to top in memory, whereas the platform's ORM turns the same arguments into SQL run
 * against its database.
 */
public class ObjectQuery {

    /** One record, with the entry rows bound for this result row. */
    private static final class Context {
        final DynamicObject record;
        final Map<String, DynamicObject> rows;

        Context(DynamicObject record, Map<String, DynamicObject> rows) {
            this.record = record;
            this.rows = rows;
        }

        List<Object> values(String path) {
            return ObjectQuery.values(record, rows, path);
        }
    }

    /** The records of the entity that pass every filter, in the given order, at most top (-1: all). */
    public static List<DynamicObject> records(String entity, QFilter[] filters, String orderBys, int top) {
        List<Context> contexts = new ArrayList<>();
        for (DynamicObject record : DataStore.loadAll(entity)) {
            Context context = new Context(record, Collections.emptyMap());
            if (passes(context, filters)) {
                contexts.add(context);
            }
        }
        List<DynamicObject> records = new ArrayList<>();
        for (Context context : order(contexts, orderBys, top)) {
            records.add(context.record);
        }
        return records;
    }

    /** Flat result rows holding the selected fields under their aliases. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBys, int top) {
        DynamicObjectType entityType = DataStore.type(entity);
        List<String[]> selects = selects(entityType, selectFields);
        List<String> entries = new ArrayList<>();
        for (String[] select : selects) {
            String first = select[0].split("\\.")[0];
            if (entityType.getProperty(first) instanceof DynamicCollectionProperty && !entries.contains(first) && select[0].contains(".")) {
                entries.add(first);
            }
        }
        List<Context> contexts = new ArrayList<>();
        for (DynamicObject record : DataStore.loadAll(entity)) {
            for (Map<String, DynamicObject> rows : bindings(record, entries)) {
                Context context = new Context(record, rows);
                if (passes(context, filters)) {
                    contexts.add(context);
                }
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Context context : order(contexts, orderBys, top)) {
            DynamicObject row = new DynamicObject(rowType);
            for (String[] select : selects) {
                List<Object> values = context.values(select[0]);
                Object value = plain(values.isEmpty() ? null : values.get(0));
                row.set(select[1], value == null ? emptyReference(entityType, select[0]) : value);
            }
            result.add(row);
        }
        return result;
    }

    /** Each select item as {path, alias}; "*" stands for every field of the entity. */
    public static List<String[]> selects(DynamicObjectType type, String selectFields) {
        List<String[]> selects = new ArrayList<>();
        for (String item : selectFields == null ? new String[0] : selectFields.split(",")) {
            String text = item.trim();
            if (text.isEmpty()) {
                continue;
            }
            if (text.equals("*")) {
                for (IDataEntityProperty property : type.getProperties()) {
                    if (!(property instanceof DynamicCollectionProperty)) {
                        selects.add(new String[]{property.getName(), property.getName()});
                    }
                }
                continue;
            }
            String[] parts = text.split("(?i)\\s+as\\s+|\\s+");
            selects.add(new String[]{parts[0], parts.length > 1 ? parts[parts.length - 1] : parts[0]});
        }
        return selects;
    }

    private static List<Map<String, DynamicObject>> bindings(DynamicObject record, List<String> entries) {
        List<Map<String, DynamicObject>> bindings = new ArrayList<>();
        bindings.add(new HashMap<>());
        for (String entry : entries) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            DynamicObjectCollection rows = record.getDynamicObjectCollection(entry);
            for (Map<String, DynamicObject> binding : bindings) {
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> copy = new HashMap<>(binding);
                    copy.put(entry, null);
                    next.add(copy);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> copy = new HashMap<>(binding);
                    copy.put(entry, row);
                    next.add(copy);
                }
            }
            bindings = next;
        }
        return bindings;
    }

    private static boolean passes(Context context, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(context::values)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Every value the path reaches from the record; an unbound entry gives one value per row. */
    static List<Object> values(DynamicObject record, Map<String, DynamicObject> rows, String path) {
        String[] parts = path.split("\\.");
        List<Object> current = Collections.singletonList(record);
        for (int i = 0; i < parts.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object object : current) {
                if (i == 0 && rows.containsKey(parts[0])) {
                    next.add(rows.get(parts[0]));
                } else if (object instanceof DynamicObject) {
                    DynamicObject dynamicObject = (DynamicObject) object;
                    Object value = dynamicObject.containsProperty(parts[i]) ? dynamicObject.get(parts[i]) : aliasValue(dynamicObject, parts[i]);
                    if (value instanceof DynamicObjectCollection) {
                        next.addAll((DynamicObjectCollection) value);
                    } else {
                        next.add(value);
                    }
                } else {
                    next.add(null);
                }
            }
            current = next;
        }
        return current;
    }

    /** "org_id" reads the id of reference org; "fnumber" reads number by its column name. */
    private static Object aliasValue(DynamicObject object, String name) {
        if (name.endsWith("_id") && object.containsProperty(name.substring(0, name.length() - 3))) {
            return plain(object.get(name.substring(0, name.length() - 3)));
        }
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            if (property.getAlias().equalsIgnoreCase(name)) {
                return object.get(property.getName());
            }
        }
        return null;
    }

    static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value;
    }

    private static List<Context> order(List<Context> contexts, String orderBys, int top) {
        if (orderBys != null && !orderBys.trim().isEmpty()) {
            Comparator<Context> comparator = null;
            for (String item : orderBys.split(",")) {
                String[] parts = item.trim().split("\\s+");
                boolean desc = parts.length > 1 && parts[1].equalsIgnoreCase("desc");
                Comparator<Context> one = (a, b) -> compareValues(first(a.values(parts[0])), first(b.values(parts[0])));
                one = desc ? one.reversed() : one;
                comparator = comparator == null ? one : comparator.thenComparing(one);
            }
            contexts = new ArrayList<>(contexts);
            contexts.sort(comparator);
        }
        return top >= 0 && contexts.size() > top ? new ArrayList<>(contexts.subList(0, top)) : contexts;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : plain(values.get(0));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** The query's rows as a DataSet whose fields are the select aliases, typed from the metadata. */
    public static DataSet dataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBys, int top) {
        RowMeta rowMeta = rowMeta(entity, selectFields);
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : query(entity, selectFields, filters, orderBys, top)) {
            Object[] values = new Object[rowMeta.getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(rowMeta.getField(i).getName());
            }
            rows.add(values);
        }
        return Algo.create(algoKey).createDataSet(rows, rowMeta);
    }

    /** An empty reference to a record of text key (an entity object) reads as the empty text kept for it, else null. */
    private static Object emptyReference(DynamicObjectType type, String path) {
        String[] parts = path.split("\\.");
        for (int i = 0; type != null && i < parts.length - 1; i++) {
            IDataEntityProperty property = type.getProperty(parts[i]);
            String target = property instanceof DynamicComplexProperty ? ((DynamicComplexProperty) property).getComplexTypeName() : null;
            type = property instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) property).getItemType()
                    : target == null ? null : DataStore.type(target);
        }
        String last = parts[parts.length - 1];
        return type != null && type.getProperty(last) instanceof DynamicComplexProperty
                && dataType(type, last) == DataType.StringType ? "" : null;
    }

    /** One field a select item, typed by the property its path ends at. */
    public static RowMeta rowMeta(String entity, String selectFields) {
        DynamicObjectType entityType = DataStore.type(entity);
        List<Field> fields = new ArrayList<>();
        for (String[] select : selects(entityType, selectFields)) {
            fields.add(new Field(select[1], dataType(entityType, select[0])));
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    private static DataType dataType(DynamicObjectType type, String path) {
        IDataEntityProperty property = null;
        for (String part : path.split("\\.")) {
            if (type == null) {
                return DataType.StringType;
            }
            property = type.getProperty(part);
            if (property instanceof DynamicCollectionProperty) {
                type = ((DynamicCollectionProperty) property).getItemType();
            } else if (property instanceof DynamicComplexProperty) {
                String target = ((DynamicComplexProperty) property).getComplexTypeName();
                type = target == null ? null : DataStore.type(target);
            } else {
                type = null;
            }
        }
        if (property == null || property instanceof DynamicComplexProperty) {
            // a reference holds its target's key, typed as that key (bos_entityobject's is text)
            return property == null ? DataType.StringType
                    : type != null && type.getPrimaryKey() != null ? dataType(type, "id") : DataType.LongType;
        }
        Class<?> javaType = property.getPropertyType();
        if (javaType == Long.class) {
            return DataType.LongType;
        } else if (javaType == Integer.class) {
            return DataType.IntegerType;
        } else if (javaType == java.math.BigDecimal.class) {
            return DataType.BigDecimalType;
        } else if (javaType == Boolean.class) {
            return DataType.BooleanType;
        } else if (javaType == java.util.Date.class) {
            return DataType.TimestampType;
        }
        return DataType.StringType;
    }
}
