/*
 * Stand-in for the platform's delete helper (kd.bos.servicehelper.operation.DeleteServiceHelper):
 * deletes the records that pass the filters (all of them when there are none), with their entries.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return DataStore.delete(entityName, QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, -1));
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        DataStore.delete(type.getName(), java.util.Arrays.asList(pks));
    }
}
