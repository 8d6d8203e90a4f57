/*
 * Stand-in for the platform's entity type (kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType):
 * a name, the table that holds its records (alias, "t_" + name unless given) and its properties.
 * Setting a value under a name the type lacks adds a property of the value's kind.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private String name;
    private String alias;
    private DynamicObjectType parent;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getAlias() { return alias != null ? alias : "t_" + name; }
    public void setAlias(String alias) { this.alias = alias; }

    /** The type holding this one as an entry, or null for a main entity. */
    public DynamicObjectType getParent() { return parent; }
    public void setParent(DynamicObjectType parent) { this.parent = parent; }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propertyName) {
        return (DynamicProperty) properties.get(propertyName);
    }

    public ISimpleProperty getPrimaryKey() {
        return (ISimpleProperty) properties.get("id");
    }

    public void addProperty(DynamicProperty property) {
        IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            properties.remove(old);
        }
        property.setParent(this);
        properties.add(property);
    }

    public void registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
    }

    @Override
    public String toString() {
        return name;
    }
}
