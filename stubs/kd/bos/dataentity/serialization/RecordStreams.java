/*
 * Part of the platform stand-in: Java serialization of values that hold records (DynamicObject),
 * for SerializationUtils' base64 form. A record is written as its entity's name, the path of its
 * entry (if it is an entry row) and its values, references and entry rows included; read back it
 * is a record of that entity's type in the current store.
 */
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.DataStore;

/**
 * Writes each record as a plain Record holder and rebuilds records from those holders on reading,
 * so values that hold DynamicObject survive Java serialization.
 */
final class RecordStreams {

    private static final class Record implements Serializable {
        private static final long serialVersionUID = 1L;
        String entity;
        List<String> entryPath;
        Map<String, Object> values;
    }

    static byte[] write(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new Writer(bytes)) {
            out.writeObject(value);
        }
        return bytes.toByteArray();
    }

    static Object read(byte[] data) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new Reader(new ByteArrayInputStream(data))) {
            return in.readObject();
        }
    }

    private static final class Writer extends ObjectOutputStream {
        Writer(OutputStream out) throws IOException {
            super(out);
            enableReplaceObject(true);
        }

        @Override
        protected Object replaceObject(Object obj) {
            return obj instanceof DynamicObject ? toRecord((DynamicObject) obj) : obj;
        }
    }

    private static final class Reader extends ObjectInputStream {
        Reader(InputStream in) throws IOException {
            super(in);
            enableResolveObject(true);
        }

        @Override
        protected Object resolveObject(Object obj) {
            return obj instanceof Record ? toObject((Record) obj) : obj;
        }
    }

    private static Record toRecord(DynamicObject object) {
        Record record = new Record();
        LinkedList<String> path = new LinkedList<>();
        DynamicObjectType type = object.getDynamicObjectType();
        // Climbs from an entry row's type up to the main type, adding each name at the front, so
        // the path lists the outermost entry first.
        while (type != null && type.getParent() != null) {
            path.addFirst(type.getName());
            type = type.getParent();
        }
        record.entity = type == null ? null : type.getName();
        record.entryPath = path;
        record.values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> value : object.getValues().entrySet()) {
            Object v = value.getValue();
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toRecord(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = toRecord((DynamicObject) v);
            }
            record.values.put(value.getKey(), v);
        }
        return record;
    }

    /** The entry property of the type, learned as a new entry when the type does not know it yet. */
    private static IDataEntityProperty entryProperty(DynamicObjectType type, String name) {
        if (type.getProperty(name) == null) {
            DataStore.learnProperty(type, name, new DynamicObjectCollection());
        }
        return type.getProperty(name);
    }

    private static DynamicObject toObject(Record record) {
        DynamicObjectType type = record.entity == null ? new DynamicObjectType() : DataStore.type(record.entity);
        for (String entry : record.entryPath) {
            type = ((DynamicCollectionProperty) entryProperty(type, entry)).getItemType();
        }
        DynamicObject object = new DynamicObject(type);
        for (Map.Entry<String, Object> value : record.values.entrySet()) {
            Object v = value.getValue();
            if (v instanceof List) {
                IDataEntityProperty property = entryProperty(type, value.getKey());
                DynamicObjectCollection rows = DataStore.newCollection(property, object);
                for (Object row : (List<?>) v) {
                    ((DynamicObject) row).setParent(object);
                    rows.add((DynamicObject) row);
                }
                v = rows;
            }
            object.getValues().put(value.getKey(), v);
        }
        return object;
    }
}
