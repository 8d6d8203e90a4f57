/*
 * Stand-in for the platform's save helper (kd.bos.servicehelper.operation.SaveServiceHelper):
 * writes records, their entries and new ids to the one store. update writes records that are
 * stored already; a record without an id has no stored record to update and is passed over.
 * save answers the saved records, their ids set.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        DataStore.save(dataEntities);
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        DataStore.save(java.util.Arrays.stream(dataEntities).filter(SaveServiceHelper::hasId).toArray(DynamicObject[]::new));
    }

    public static void update(DynamicObject dataEntity) {
        update(new DynamicObject[]{dataEntity});
    }

    private static boolean hasId(DynamicObject record) {
        Object id = record.getPkValue();
        return id != null && !"".equals(id) && !(id instanceof Number && ((Number) id).longValue() == 0);
    }
}
