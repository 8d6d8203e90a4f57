/*
 * Stand-in for the platform's metadata cache (kd.bos.entity.EntityMetadataCache): an entity's type
 * from its metadata file, its table or what its records hold (see kd.bos.orm.impl.DataStore).
 */
package kd.bos.entity;

import kd.bos.orm.impl.DataStore;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return DataStore.type(entityName);
    }
}
