/*
 * Part of the platform stand-in: the data folder (-Dkd.data=DIR). On opening the store each
 * DIR/<entity>.json (a JSON array of records; a nested object is a referenced record holding at
 * least its id; an array of objects is an entry) is saved into the store and each DIR/*.sql run;
 * when the process ends, every entity the run changed is written back to DIR/<entity>.json.
 */
package kd.bos.orm.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

class DataFolder {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    static void open() {
        String dir = System.getProperty("kd.data");
        if (dir == null || dir.isEmpty()) {
            return;
        }
        File folder = new File(dir);
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        // Sorting fixes the order of files within each kind. The two loops then put every .json
        // load before any .sql script, so the scripts see the loaded records.
        Arrays.sort(files);
        try {
            for (File file : files) {
                if (file.getName().endsWith(".json")) {
                    String entity = file.getName().substring(0, file.getName().length() - 5);
                    load(entity, JSON.parseArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
                }
            }
            for (File file : files) {
                if (file.getName().endsWith(".sql")) {
                    // A statement ends at a semicolon that closes a line or the file. A semicolon
                    // in mid-line, as in 'a;b', stays inside its statement.
                    for (String sql : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split(";\\s*(\\r?\\n|$)")) {
                        if (!sql.trim().isEmpty()) {
                            DataStore.execute(sql.trim());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Loading and the scripts mark entities as changed; clearing the set here means the
        // shutdown hook writes back only what the run itself changed.
        DataStore.changedEntities().clear();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> write(folder)));
    }

    private static void load(String entity, JSONArray records) {
        DynamicObjectType type = DataStore.type(entity);
        List<DynamicObject> objects = new ArrayList<>();
        for (Object record : records) {
            objects.add(toObject(type, (JSONObject) record));
        }
        DataStore.save(objects.toArray(new DynamicObject[0]));
    }

    private static DynamicObject toObject(DynamicObjectType type, JSONObject record) {
        DynamicObject object = new DynamicObject(type);
        for (Map.Entry<String, Object> field : record.entrySet()) {
            String name = field.getKey();
            Object value = field.getValue();
            IDataEntityProperty property = type.getProperty(name);
            if (value instanceof JSONArray && (property == null || property instanceof DynamicCollectionProperty)) {
                if (property == null) {
                    DataStore.learnProperty(type, name, new DynamicObjectCollection(null, object));
                    property = type.getProperty(name);
                }
                DynamicObjectCollection rows = DataStore.newCollection(property, object);
                DynamicObjectType itemType = ((DynamicCollectionProperty) property).getItemType();
                for (Object row : (JSONArray) value) {
                    rows.add(toObject(itemType, (JSONObject) row));
                }
                object.set(name, rows);
            } else if (value instanceof JSONObject) {
                JSONObject ref = (JSONObject) value;
                String target = property instanceof DynamicComplexProperty ? ((DynamicComplexProperty) property).getComplexTypeName() : null;
                DynamicObject referenced = new DynamicObject(target == null ? new DynamicObjectType() : DataStore.type(target));
                referenced.getValues().put("id", ref.get("id"));
                if (property == null) {
                    type.addProperty(new kd.bos.entity.property.BasedataProp(name, null));
                }
                object.set(name, referenced);
            } else {
                object.set(name, convert(property, value));
            }
        }
        return object;
    }

    private static Object convert(IDataEntityProperty property, Object value) {
        if (property == null || value == null) {
            return value;
        }
        Class<?> type = property.getPropertyType();
        if (type == Date.class && value instanceof String) {
            try {
                String text = (String) value;
                // Text longer than ten characters is parsed with the time of day; shorter text is
                // parsed as a date alone.
                return new SimpleDateFormat(text.length() > 10 ? DATE_FORMAT : "yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException("bad date " + value, e);
            }
        } else if (type == Long.class && value instanceof Number) {
            return ((Number) value).longValue();
        } else if (type == Integer.class && value instanceof Number) {
            return ((Number) value).intValue();
        } else if (type == BigDecimal.class && value instanceof Number) {
            return new BigDecimal(value.toString());
        } else if (type == LocaleString.class) {
            return new LocaleString(value.toString());
        } else if (type == String.class) {
            return value.toString();
        }
        return value;
    }

    private static void write(File folder) {
        for (String entity : new ArrayList<>(DataStore.changedEntities())) {
            try {
                JSONArray records = new JSONArray();
                for (DynamicObject object : DataStore.loadAll(entity)) {
                    records.add(toJson(object));
                }
                Files.write(new File(folder, entity + ".json").toPath(), JSON.toJSONString(records,
                        SerializerFeature.PrettyFormat, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                System.err.println("data folder: could not write " + entity + ": " + e);
            }
        }
    }

    private static Map<String, Object> toJson(DynamicObject object) {
        Map<String, Object> json = new LinkedHashMap<>();
        for (Map.Entry<String, Object> value : object.getValues().entrySet()) {
            Object v = value.getValue();
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toJson(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                Map<String, Object> ref = new LinkedHashMap<>();
                // A reference is written as an object holding only the target's id, the same form
                // toObject reads back in.
                ref.put("id", ((DynamicObject) v).getPkValue());
                v = ref;
            } else if (v instanceof LocaleString) {
                v = ((LocaleString) v).getLocaleValue();
            } else if (v instanceof Date) {
                v = new SimpleDateFormat(DATE_FORMAT).format((Date) v);
            }
            json.put(value.getKey(), v);
        }
        return json;
    }
}
