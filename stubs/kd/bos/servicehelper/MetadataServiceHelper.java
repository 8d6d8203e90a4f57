/*
 * Stand-in for the platform's metadata helper (kd.bos.servicehelper.MetadataServiceHelper).
 */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.DataStore;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityName) {
        return DataStore.type(entityName);
    }
}
