/*
 * Stand-in for the platform's entity type interface (kd.bos.dataentity.metadata.IDataEntityType):
 * a name, the type holding it as an entry (or null) and its primary key property.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();

    IDataEntityType getParent();

    ISimpleProperty getPrimaryKey();
}
