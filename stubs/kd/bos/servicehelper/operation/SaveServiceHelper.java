/*
 * Stand-in for the platform's save helper (kd.bos.servicehelper.operation.SaveServiceHelper):
 * writes records, their entries and new ids to the one store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        return DataStore.save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        DataStore.save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        DataStore.save(new DynamicObject[]{dataEntity});
    }
}
