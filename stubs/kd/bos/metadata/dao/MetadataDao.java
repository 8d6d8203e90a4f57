/*
 * Stand-in for the platform's metadata store (kd.bos.metadata.dao.MetadataDao). The entity and form
 * metadata that a designer saves are kept as records of bos_formmeta (so the data folder keeps
 * them between runs); each saved entity is registered with the one store (when it is saved, and
 * again whenever a store opens), which creates its table,
 * with the platform's column defaults (' ' for text, 0 for numbers). In the stand-in an entity's
 * metadata id is its number, and an entity is known when it has saved metadata, a metadata file on
 * the class path or a table.
 */
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.orm.impl.DataStore;

public class MetadataDao {

    private static final String STORE = "bos_formmeta";
    private static final Map<String, EntityMetadata> SAVED = new ConcurrentHashMap<>();
    private static final ParserConfig PARSER = new ParserConfig();
    private static Connection loadedFor;

    static {
        PARSER.addAccept("kd.bos.");
    }

    /** Whether an entity of this number exists. */
    public static boolean checkNumber(String number) {
        return known(number);
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return known(number) ? number : null;
    }

    /** The entity's metadata as saved, or, for an entity no designer saved, its number and no fields. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        load();
        EntityMetadata saved = SAVED.get(id);
        if (saved != null || !known(id)) {
            return saved;
        }
        EntityMetadata meta = new EntityMetadata();
        meta.setId(id);
        meta.setKey(id);
        meta.setTableName(DataStore.type(id).getAlias());
        return meta;
    }

    /**
     * Saves an entity's metadata and its form's (layout, list, plug-ins), replacing what was saved
     * under the number, and registers the entity, creating its table or adding its new columns.
     */
    public static synchronized void save(EntityMetadata entity, Object formMeta) {
        load();
        String number = entity.getKey();
        entity.setId(number);
        if (entity.getTableName() == null) {
            entity.setTableName("t_" + number);
        }
        DynamicObject record = DataStore.loadAll(STORE).stream()
                .filter(r -> number.equals(r.getString("number"))).findFirst()
                .orElseGet(() -> new DynamicObject(DataStore.type(STORE)));
        record.set("number", number);
        record.set("name", entity.getName() == null ? number : entity.getName().getLocaleValue());
        record.set("entitymeta", JSON.toJSONString(entity, SerializerFeature.WriteClassName));
        record.set("formmeta", JSON.toJSONString(formMeta));
        DataStore.save(new DynamicObject[]{record});
        register(entity);
    }

    /** Removes the entity's saved metadata and drops its table. */
    public static synchronized void delete(String number) {
        load();
        for (DynamicObject record : DataStore.loadAll(STORE)) {
            if (number.equals(record.getString("number"))) {
                DataStore.delete(STORE, java.util.Collections.singletonList(record.getPkValue()));
            }
        }
        SAVED.remove(number);
        DataStore.unregister(number);
    }

    private static boolean known(String number) {
        if (number == null || number.isEmpty()) {
            return false;
        }
        load();
        return SAVED.containsKey(number)
                || MetadataDao.class.getClassLoader().getResource("metadata/" + number + ".json") != null
                || DataStore.hasTable("t_" + number);
    }

    /** Registers the entities saved in the store (the store calls this when it opens). */
    public static void registerSaved() {
        load();
    }

    /** Registers what was saved in the current store, once per store. */
    private static synchronized void load() {
        Connection store = DataStore.connection();
        if (store == loadedFor) {
            return;
        }
        loadedFor = store;
        SAVED.clear();
        for (DynamicObject record : DataStore.loadAll(STORE)) {
            register(JSON.parseObject(record.getString("entitymeta"), EntityMetadata.class, PARSER));
        }
    }

    private static void register(EntityMetadata entity) {
        SAVED.put(entity.getKey(), entity);
        MainEntityType type = new MainEntityType(entity.getKey());
        type.setAlias(entity.getTableName());
        LongProp id = new LongProp("id");
        id.setAlias("fid");
        type.addProperty(id);
        for (Field<?> field : entity.getItems()) {
            type.addProperty(field.createDynamicProperty());
        }
        DataStore.register(type);
        for (Field<?> field : entity.getItems()) {
            Object def = columnDefault(field);
            if (def != null) {
                kd.bos.db.DB.execute(null, "ALTER TABLE " + entity.getTableName() + " ALTER COLUMN " + field.getFieldName()
                        + " SET DEFAULT " + def);
            }
        }
    }

    private static Object columnDefault(Field<?> field) {
        if (field instanceof DateTimeField) {
            return null;
        }
        if (field instanceof TextField || field instanceof ComboField) {
            return "' '";
        }
        Object def = field.getDefValue();
        return def instanceof Number ? def : 0;
    }
}
