/*
 * Stand-in for the platform's metadata reader (kd.bos.metadata.dao.MetadataReader). In the
 * stand-in an entity's metadata id is its number.
 */
package kd.bos.metadata.dao;

public class MetadataReader {

    /** The number of the entity with this metadata id, or null when no such entity is known. */
    public String getEntityNumberById(String id) {
        return MetadataDao.getIdByNumber(id, MetaCategory.Entity);
    }
}
