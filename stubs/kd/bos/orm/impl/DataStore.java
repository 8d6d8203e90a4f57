/*
 * Part of the platform stand-in: the one H2 in-memory store behind the ORM helpers and DB.
 * Entity X lives in table t_X unless its metadata names another; field f is column "f" + f; a
 * reference column holds the referenced record's id; entry rows live in <table>_<entry> with their
 * own id (fentryid), their parent's id (fid) and their order (fseq). Types come from
 * metadata/<entity>.json on the class path where one exists, else from the table's columns, else
 * from what the saved records hold; columns are added when a field is first saved.
 */
package kd.bos.orm.impl;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;

/**
 * The store is one in-memory H2 database, so, unlike the platform's database, it lasts only as
 * long as the process. Records survive a run only when a data folder is set and writes them back
 * at shutdown.
 */
public class DataStore {

    private static final int REFERENCE_DEPTH = 3;
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();
    private static final Set<String> CHANGED = ConcurrentHashMap.newKeySet();
    private static final AtomicLong LAST_ID = new AtomicLong();
    private static Connection connection;

    /**
     * The store's connection; the first call opens it, loads the data folder (-Dkd.data) and
     * registers the entities a designer saved in it (their tables persist, as a database's would).
     */
    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                // Each open uses a new database name built from System.nanoTime(), so a call after
                // reset never finds the old data. H2's DB_CLOSE_DELAY=-1 keeps the database alive
                // until the JVM exits.
                connection = DriverManager.getConnection("jdbc:h2:mem:iba" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            DataFolder.open();
            kd.bos.metadata.dao.MetadataDao.registerSaved();
        }
        return connection;
    }

    /** Empties the store: a fresh database and no learned types. */
    public static synchronized void reset() {
        connection = null;
        TYPES.clear();
        CHANGED.clear();
    }

    public static long genId() {
        // Ids follow the clock in microseconds, but each call goes at least one past the last id,
        // so ids only grow within a process. For example, with last id 5000 and the clock giving
        // 4000, the next id is 5001.
        return LAST_ID.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis() * 1000));
    }

    static Set<String> changedEntities() {
        return CHANGED;
    }

    static void markChanged(String entity) {
        CHANGED.add(entity);
    }

    /** Marks the entity kept in this table as changed by SQL, so the data folder gets it back. */
    public static void markTableChanged(String table) {
        if (table == null) {
            return;
        }
        for (DynamicObjectType type : TYPES.values()) {
            if (type.getAlias().equalsIgnoreCase(table)) {
                markChanged(type.getName());
            }
        }
    }

    // ---------------------------------------------------------------- types

    public static MainEntityType type(String entity) {
        DynamicObjectType type = TYPES.get(entity);
        if (type == null) {
            connection();
            type = readType(entity);
            // Two threads may read the same entity at once. putIfAbsent keeps the first type
            // stored, so every caller shares the one instance that learned properties are later
            // added to.
            DynamicObjectType known = TYPES.putIfAbsent(entity, type);
            type = known != null ? known : type;
        }
        return (MainEntityType) type;
    }

    public static boolean hasType(String entity) {
        return TYPES.containsKey(entity) || DataStore.class.getClassLoader().getResource("metadata/" + entity + ".json") != null
                || tableExists("t_" + entity);
    }

    /** Registers a type made at run time and creates its tables. */
    public static synchronized void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
        ensureTable(type);
    }

    /** Whether the store holds this table. */
    public static boolean hasTable(String table) {
        return tableExists(table);
    }

    /**
     * Forgets a type registered at run time and drops its tables; the data folder then gets the
     * entity back empty.
     */
    public static synchronized void unregister(String entity) {
        DynamicObjectType type = TYPES.remove(entity);
        if (type == null) {
            type = new MainEntityType(entity);
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                execute("DROP TABLE IF EXISTS " + ((DynamicCollectionProperty) property).getItemType().getAlias());
            }
        }
        execute("DROP TABLE IF EXISTS " + type.getAlias());
        markChanged(entity);
    }

    private static DynamicObjectType readType(String entity) {
        try (InputStream in = DataStore.class.getClassLoader().getResourceAsStream("metadata/" + entity + ".json")) {
            if (in != null) {
                JSONObject json = JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
                MainEntityType type = "basedata".equals(json.getString("kind")) ? new BasedataEntityType(entity)
                        : "bill".equals(json.getString("kind")) ? new BillEntityType(entity) : new MainEntityType(entity);
                type.setAlias(json.getString("table"));
                addId(type);
                addFields(type, json.getJSONObject("fields"));
                return type;
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        MainEntityType type = new MainEntityType(entity);
        addId(type);
        if (tableExists(type.getAlias())) {
            learnColumns(type);
        }
        return type;
    }

    private static void addId(DynamicObjectType type) {
        LongProp id = new LongProp("id");
        id.setAlias(type.getParent() == null ? "fid" : "fentryid");
        type.addProperty(id);
        if (type.getParent() != null) {
            IntegerProp seq = new IntegerProp("seq");
            seq.setAlias("fseq");
            type.addProperty(seq);
        }
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String name = field.getKey();
            if (field.getValue() instanceof JSONObject) {
                EntryType item = newEntryType(type, name);
                addFields(item, ((JSONObject) field.getValue()).getJSONObject("fields"));
                type.addProperty(new EntryProp(name, item));
            } else {
                type.addProperty(property(type, name, field.getValue().toString()));
            }
        }
    }

    private static EntryType newEntryType(DynamicObjectType parent, String name) {
        EntryType item = new EntryType(name);
        item.setParent(parent);
        item.setAlias(parent.getAlias() + "_" + name);
        addId(item);
        return item;
    }

    private static DynamicProperty property(DynamicObjectType parent, String name, String spec) {
        if (spec.startsWith("ref:")) {
            return new BasedataProp(name, spec.length() > 4 ? spec.substring(4) : null);
        }
        if (spec.startsWith("mulref:")) {
            EntryType item = newEntryType(parent, name);
            item.addProperty(new BasedataProp("fbasedataid", spec.substring(7)));
            return new MulBasedataProp(name, item, spec.substring(7));
        }
        if (spec.startsWith("combo:")) {
            ComboProp combo = new ComboProp(name);
            for (String item : spec.substring(6).split(",")) {
                String[] valueName = item.split("=", 2);
                combo.getComboItems().add(new ValueMapItem(null, valueName[0], new LocaleString(valueName.length > 1 ? valueName[1] : valueName[0])));
            }
            return combo;
        }
        switch (spec) {
            case "long": return new LongProp(name);
            case "int": return new IntegerProp(name);
            case "decimal": return new DecimalProp(name);
            case "bool": return new BooleanProp(name);
            case "date": return new DateTimeProp(name);
            case "combo": return new ComboProp(name);
            case "mltext": return new MuliLangTextProp(name);
            case "longtext": return new TextProp(name);
            default: return new VarcharProp(name);
        }
    }

    /** Adds a property for a value set under a name the type lacks, of the value's kind. */
    public static void learnProperty(DynamicObjectType type, String name, Object value) {
        DynamicProperty property;
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectType itemType = ((DynamicObjectCollection) value).getDynamicObjectType();
            if (!(itemType instanceof EntryType)) {
                EntryType entryType = newEntryType(type, name);
                if (itemType != null) {
                    for (IDataEntityProperty p : itemType.getProperties()) {
                        if (entryType.getProperty(p.getName()) == null) {
                            entryType.addProperty((DynamicProperty) p);
                        }
                    }
                }
                itemType = entryType;
            }
            property = value instanceof MulBasedataDynamicObjectCollection ? new MulBasedataProp(name, itemType, null) : new EntryProp(name, itemType);
        } else if (value instanceof DynamicObject) {
            property = new BasedataProp(name, ((DynamicObject) value).getDynamicObjectType().getName());
        } else if (value instanceof LocaleString) {
            property = new MuliLangTextProp(name);
        } else if (value instanceof Integer || value instanceof Short) {
            property = new IntegerProp(name);
        } else if (value instanceof Long) {
            property = new LongProp(name);
        } else if (value instanceof Number) {
            property = new DecimalProp(name);
        } else if (value instanceof Boolean) {
            property = new BooleanProp(name);
        } else if (value instanceof Date) {
            property = new DateTimeProp(name);
        } else if (value != null) {
            property = new VarcharProp(name);
        } else {
            return;
        }
        type.addProperty(property);
    }

    public static DynamicObjectCollection newCollection(IDataEntityProperty property, DynamicObject parent) {
        DynamicObjectType itemType = ((DynamicCollectionProperty) property).getItemType();
        return property instanceof MulBasedataProp ? new MulBasedataDynamicObjectCollection(itemType, parent)
                : new DynamicObjectCollection(itemType, parent);
    }

    // ---------------------------------------------------------------- tables

    static boolean tableExists(String table) {
        try (ResultSet rs = connection().getMetaData().getTables(null, null, table.toUpperCase(), null)) {
            return rs.next();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void ensureTable(DynamicObjectType type) {
        boolean entry = type.getParent() != null;
        StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(type.getAlias())
                .append(entry ? " (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT)" : " (fid " + sqlType(type.getProperty("id")) + " PRIMARY KEY)");
        execute(ddl.toString());
        for (IDataEntityProperty property : type.getProperties()) {
            if ("id".equals(property.getName()) || "fseq".equals(property.getAlias())) {
                continue;
            }
            if (property instanceof DynamicCollectionProperty) {
                ensureTable(((DynamicCollectionProperty) property).getItemType());
            } else {
                execute("ALTER TABLE " + type.getAlias() + " ADD COLUMN IF NOT EXISTS " + property.getAlias() + " " + sqlType(property));
            }
        }
    }

    private static String sqlType(IDataEntityProperty property) {
        if (property instanceof DynamicComplexProperty) {
            // A reference column takes the referenced entity's id type: VARCHAR when that entity's
            // metadata declares a text id, else BIGINT.
            return hasTextId(((DynamicComplexProperty) property).getComplexTypeName()) ? "VARCHAR" : "BIGINT";
        }
        Class<?> type = property.getPropertyType();
        if (type == Long.class) {
            return "BIGINT";
        } else if (type == Integer.class) {
            return "INT";
        } else if (type == BigDecimal.class) {
            return "DECIMAL(38,10)";
        } else if (type == Boolean.class) {
            return "BOOLEAN";
        } else if (type == Date.class) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }

    /**
     * Whether the entity's metadata declares a text id ("id": "text"), as entity objects have, whose
     * id is the entity number; references to it then hold that text.
     */
    private static boolean hasTextId(String entity) {
        if (entity == null || DataStore.class.getClassLoader().getResource("metadata/" + entity + ".json") == null) {
            return false;
        }
        IDataEntityProperty id = type(entity).getProperty("id");
        return id != null && id.getPropertyType() == String.class;
    }

    private static void learnColumns(DynamicObjectType type) {
        try (PreparedStatement ps = connection().prepareStatement("SELECT * FROM " + type.getAlias() + " WHERE 1=0");
             ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                String column = meta.getColumnLabel(i).toLowerCase();
                // Only columns starting with f become fields, with the f dropped: fqty becomes
                // qty. fid is skipped because addId has already made it the id.
                if (column.equals("fid") || !column.startsWith("f")) {
                    continue;
                }
                String name = column.substring(1);
                switch (meta.getColumnType(i)) {
                    case Types.BIGINT: type.addProperty(new LongProp(name)); break;
                    case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: type.addProperty(new IntegerProp(name)); break;
                    case Types.DECIMAL: case Types.NUMERIC: case Types.DOUBLE: case Types.FLOAT: case Types.REAL: type.addProperty(new DecimalProp(name)); break;
                    case Types.BOOLEAN: case Types.BIT: type.addProperty(new BooleanProp(name)); break;
                    case Types.DATE: case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: type.addProperty(new DateTimeProp(name)); break;
                    default: type.addProperty(new VarcharProp(name));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    static void execute(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    // ---------------------------------------------------------------- save, load, delete

    public static synchronized Object[] save(DynamicObject[] objects) {
        Object[] ids = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            DynamicObject object = objects[i];
            saveRow(object.getDynamicObjectType(), object, null, 0);
            ids[i] = object.getPkValue();
            markChanged(object.getDynamicObjectType().getName());
        }
        return ids;
    }

    private static void saveRow(DynamicObjectType type, DynamicObject row, Object parentId, int seq) {
        if (isEmptyId(row.getPkValue())) {
            row.set("id", genId());
        }
        for (Map.Entry<String, Object> value : new ArrayList<>(row.getValues().entrySet())) {
            // Unlike a platform entity, whose metadata fixes its fields, a saved record may carry
            // names its type lacks. Each one is learned from its value's Java class, and
            // ensureTable then adds its column.
            if (type.getProperty(value.getKey()) == null) {
                learnProperty(type, value.getKey(), value.getValue());
            }
        }
        ensureTable(type);
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        columns.add(type.getProperty("id").getAlias());
        values.add(row.getPkValue());
        if (type.getParent() != null) {
            columns.add("fid");
            values.add(parentId);
            columns.add("fseq");
            // An explicit seq value wins; otherwise the row's position among its siblings is used,
            // counting from 1.
            values.add(row.get("seq") != null ? row.get("seq") : seq);
        }
        List<DynamicCollectionProperty> entries = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                entries.add((DynamicCollectionProperty) property);
            } else if (!"id".equals(property.getName()) && !"fseq".equals(property.getAlias()) && row.getValues().containsKey(property.getName())) {
                columns.add(property.getAlias());
                values.add(toColumn(row.getValues().get(property.getName())));
            }
        }
        // MERGE with KEY on the id column updates the row if that id exists and inserts it
        // otherwise. A field missing from the record's values keeps its old column value.
        execute("MERGE INTO " + type.getAlias() + " (" + String.join(",", columns) + ") KEY (" + columns.get(0) + ") VALUES ("
                + String.join(",", java.util.Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
        for (DynamicCollectionProperty entry : entries) {
            Object rows = row.getValues().get(entry.getName());
            if (rows instanceof DynamicObjectCollection) {
                // Entry rows are replaced as a whole: the parent's old rows (and their own
                // entries) are deleted, then the current rows are saved as 1, 2, 3 and so on.
                deleteChildren(entry.getItemType(), java.util.Collections.singletonList(row.getPkValue()));
                int index = 1;
                for (DynamicObject child : (DynamicObjectCollection) rows) {
                    saveRow(entry.getItemType(), child, row.getPkValue(), index++);
                }
            }
        }
    }

    static boolean isEmptyId(Object id) {
        // Null, zero, "" and "0" all count as no id. saveRow gives such a record a new id, and
        // load returns null for it.
        return id == null || (id instanceof Number && ((Number) id).longValue() == 0) || "".equals(id) || "0".equals(id);
    }

    static Object toColumn(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        } else if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        } else if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        } else if (value instanceof Enum) {
            return value.toString();
        }
        return value;
    }

    private static void deleteChildren(DynamicObjectType itemType, List<Object> parentIds) {
        if (!tableExists(itemType.getAlias()) || parentIds.isEmpty()) {
            return;
        }
        String in = String.join(",", java.util.Collections.nCopies(parentIds.size(), "?"));
        for (IDataEntityProperty property : itemType.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                List<Object> childIds = ids("SELECT fentryid FROM " + itemType.getAlias() + " WHERE fid IN (" + in + ")", parentIds);
                deleteChildren(((DynamicCollectionProperty) property).getItemType(), childIds);
            }
        }
        execute("DELETE FROM " + itemType.getAlias() + " WHERE fid IN (" + in + ")", parentIds.toArray());
    }

    private static List<Object> ids(String sql, List<Object> params) {
        List<Object> ids = new ArrayList<>();
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getObject(1));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return ids;
    }

    public static synchronized int delete(String entity, Collection<?> ids) {
        DynamicObjectType type = type(entity);
        if (ids.isEmpty() || !tableExists(type.getAlias())) {
            return 0;
        }
        List<Object> idList = new ArrayList<>(ids);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                deleteChildren(((DynamicCollectionProperty) property).getItemType(), idList);
            }
        }
        // The deleted count is the table's row count before the delete minus the count after it,
        // because execute returns no update count.
        int before = ids("SELECT fid FROM " + type.getAlias(), new ArrayList<>()).size();
        execute("DELETE FROM " + type.getAlias() + " WHERE fid IN (" + String.join(",", java.util.Collections.nCopies(idList.size(), "?")) + ")", idList.toArray());
        markChanged(entity);
        return before - ids("SELECT fid FROM " + type.getAlias(), new ArrayList<>()).size();
    }

    /** Every record of the entity, with references loaded and entries filled. */
    public static synchronized List<DynamicObject> loadAll(String entity) {
        DynamicObjectType type = type(entity);
        if (!tableExists(type.getAlias())) {
            return new ArrayList<>();
        }
        return read(type, "SELECT * FROM " + type.getAlias() + " ORDER BY fid", new ArrayList<>(), new HashMap<>(), 0);
    }

    public static synchronized DynamicObject load(String entity, Object id) {
        DynamicObjectType type = type(entity);
        if (isEmptyId(id) || !tableExists(type.getAlias())) {
            return null;
        }
        List<DynamicObject> rows = read(type, "SELECT * FROM " + type.getAlias() + " WHERE fid = ?",
                java.util.Collections.singletonList(id), new HashMap<>(), 0);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static List<DynamicObject> read(DynamicObjectType type, String sql, List<Object> params,
                                            Map<String, DynamicObject> loaded, int depth) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
        Map<String, IDataEntityProperty> byColumn = new HashMap<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof DynamicCollectionProperty)) {
                byColumn.put(property.getAlias().toLowerCase(), property);
            }
        }
        List<DynamicObject> objects = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            DynamicObject object = new DynamicObject(type);
            for (Map.Entry<String, Object> column : row.entrySet()) {
                IDataEntityProperty property = byColumn.get(column.getKey());
                if (property == null) {
                    continue;
                }
                Object value = column.getValue();
                if (property instanceof DynamicComplexProperty) {
                    // A stored id of zero or "" reads back as a null reference, not as a record
                    // with an empty id.
                    value = isEmptyId(value) ? null : reference((DynamicComplexProperty) property, value, loaded, depth);
                } else if (property.getPropertyType() == LocaleString.class && value != null) {
                    value = new LocaleString(value.toString());
                } else if (value instanceof Double || value instanceof Float) {
                    // Floating columns come back as BigDecimal, matching the BigDecimal type that
                    // decimal fields declare.
                    value = BigDecimal.valueOf(((Number) value).doubleValue());
                }
                object.getValues().put(property.getName(), value);
            }
            for (IDataEntityProperty property : type.getProperties()) {
                if (property instanceof DynamicCollectionProperty) {
                    DynamicObjectType itemType = ((DynamicCollectionProperty) property).getItemType();
                    DynamicObjectCollection children = newCollection(property, object);
                    if (tableExists(itemType.getAlias())) {
                        for (DynamicObject child : read(itemType, "SELECT * FROM " + itemType.getAlias() + " WHERE fid = ? ORDER BY fseq",
                                java.util.Collections.singletonList(object.getPkValue()), loaded, depth)) {
                            child.setParent(object);
                            children.add(child);
                        }
                    }
                    object.getValues().put(property.getName(), children);
                }
            }
            objects.add(object);
        }
        return objects;
    }

    private static DynamicObject reference(DynamicComplexProperty property, Object id, Map<String, DynamicObject> loaded, int depth) {
        String target = property.getComplexTypeName();
        if (target == null) {
            target = findEntityOf(id);
        }
        if (target == null) {
            DynamicObject stub = new DynamicObject(new DynamicObjectType());
            stub.getValues().put("id", id);
            return stub;
        }
        // kept by depth: a record read deeper holds fewer of its own references
        String key = target + "#" + id + "@" + depth;
        DynamicObject object = loaded.get(key);
        if (object != null) {
            return object;
        }
        DynamicObjectType type = type(target);
        // Past REFERENCE_DEPTH levels, a referenced record is not read; the caller gets an object
        // holding only its id.
        if (depth < REFERENCE_DEPTH && tableExists(type.getAlias())) {
            List<DynamicObject> rows = read(type, "SELECT * FROM " + type.getAlias() + " WHERE fid = ?",
                    java.util.Collections.singletonList(id), loaded, depth + 1);
            object = rows.isEmpty() ? null : rows.get(0);
        }
        if (object == null) {
            // not read (depth reached or no record): not kept, so a nearer path to it still reads it
            object = new DynamicObject(type);
            object.getValues().put("id", id);
            return object;
        }
        loaded.put(key, object);
        return object;
    }

    /** The entity whose table holds a record of this id, for references saved without a target. */
    private static String findEntityOf(Object id) {
        for (DynamicObjectType type : TYPES.values()) {
            // a table of text ids cannot hold a numeric id, nor the reverse
            if (tableExists(type.getAlias()) && hasTextId(type.getName()) == (id instanceof String)
                    && !ids("SELECT fid FROM " + type.getAlias() + " WHERE fid = ?",
                    java.util.Collections.singletonList(id)).isEmpty()) {
                return type.getName();
            }
        }
        return null;
    }
}
