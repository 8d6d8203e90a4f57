/*
 * Stand-in for the platform's dynamic property (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty):
 * a named property of a DynamicObjectType, stored in column "f" + name unless an alias is given.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Keeps each setting in a plain field with a setter; the alias falls back to "f" plus the name,
 * and the display name falls back to the name.
 */
public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private String alias;
    private Class<?> propertyType;
    private DynamicObjectType parent;
    private String displayName;
    private boolean dbIgnore;
    private int features;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    @Override
    public String getAlias() { return alias != null ? alias : "f" + name; }
    public void setAlias(String alias) { this.alias = alias; }

    @Override
    public Class<?> getPropertyType() { return propertyType; }
    public void setPropertyType(Class<?> propertyType) { this.propertyType = propertyType; }

    @Override
    public DynamicObjectType getParent() { return parent; }
    public void setParent(DynamicObjectType parent) { this.parent = parent; }

    public String getDisplayName() { return displayName != null ? displayName : name; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public void setDisplayName(kd.bos.dataentity.entity.LocaleString displayName) {
        this.displayName = displayName == null ? null : displayName.getLocaleValue();
    }

    /** Whether the property is marked as kept out of the database. */
    public boolean isDbIgnore() { return dbIgnore; }
    public void setDbIgnore(boolean dbIgnore) { this.dbIgnore = dbIgnore; }

    /** Feature bits (see kd.bos.entity.FeatureOption). */
    public int getFeatures() { return features; }
    public void setFeatures(int features) { this.features = features; }

    @Override
    public String toString() {
        return name;
    }
}
