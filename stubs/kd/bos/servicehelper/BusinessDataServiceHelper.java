/*
 * Stand-in for the platform's business data helper (kd.bos.servicehelper.BusinessDataServiceHelper):
 * whole records, with references and entries, from the one store. The "cache" variants read the
 * store as well.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.impl.ObjectQuery;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(DataStore.type(entityName));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> records = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject record = DataStore.load(type.getName(), pk);
            if (record != null) {
                records.add(record);
            }
        }
        return records.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    /**
     * The selectProperties argument is not looked at in this stub, so every property of each
     * record is loaded, unlike the platform, which loads only the listed fields.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return ObjectQuery.records(entityName, filters, orderBy, -1).toArray(new DynamicObject[0]);
    }

    /** At most top records (all with top -1). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return ObjectQuery.records(entityName, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject record = DataStore.load(entityName, pk);
        if (record == null) {
            throw new kd.bos.exception.KDBizException("数据不存在: " + entityName + " " + pk);
        }
        return record;
    }

    /**
     * The selectProperties argument is dropped here and the whole record is loaded, where the
     * platform loads just the listed fields.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> records = ObjectQuery.records(entityName, filters, null, 1);
        return records.isEmpty() ? null : records.get(0);
    }

    /**
     * The selectProperties argument is ignored in this stub, unlike the platform, which fills only
     * the listed fields of the found record.
     */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return DataStore.load(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingleFromCache(pk, type.getName());
    }

    /** The record; the stand-in always loads every property. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingleFromCache(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        for (DynamicObject record : ObjectQuery.records(entityName, filters, null, -1)) {
            records.put(record.getPkValue(), record);
        }
        return records;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBys) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        for (DynamicObject record : ObjectQuery.records(entityName, filters, orderBys, -1)) {
            records.put(record.getPkValue(), record);
        }
        return records;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName());
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        for (DynamicObject record : load(pks, DataStore.type(entityName))) {
            records.put(record.getPkValue(), record);
        }
        return records;
    }
}
