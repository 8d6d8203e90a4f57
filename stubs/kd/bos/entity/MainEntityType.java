/*
 * Stand-in for the platform's MainEntityType (kd.bos.entity.MainEntityType): a main entity's type (bills and base data).
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return (ISimpleProperty) super.getPrimaryKey();
    }

    /** The fields of this type and of its entries (not the entries themselves), by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType entity : getAllEntities().values()) {
            for (IDataEntityProperty property : entity.getProperties()) {
                if (!(property instanceof DynamicCollectionProperty)) {
                    fields.putIfAbsent(property.getName(), property);
                }
            }
        }
        return fields;
    }

    /** The entity's display name; the stand-in keeps none apart from its name. */
    public LocaleString getDisplayName() {
        return new LocaleString(getName());
    }

    /** A property of this type or of one of its entries, by name. */
    public IDataEntityProperty findProperty(String name) {
        return getAllFields().get(name);
    }

    /** This type and its entry types, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collect(this, entities);
        return entities;
    }

    private static void collect(DynamicObjectType type, Map<String, EntityType> entities) {
        if (type instanceof EntityType) {
            entities.put(type.getName(), (EntityType) type);
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                collect(((DynamicCollectionProperty) property).getItemType(), entities);
            }
        }
    }

    /**
     * A copy that can take new properties without changing this type: the copy and its entry types
     * have their own property lists; the properties themselves are shared.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        copy.setAlias(getAlias());
        copyProperties(this, copy);
        return copy;
    }

    private static void copyProperties(DynamicObjectType from, DynamicObjectType to) {
        for (IDataEntityProperty property : from.getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) property).getItemType();
                EntryType itemCopy = new EntryType(item.getName());
                itemCopy.setAlias(item.getAlias());
                itemCopy.setParent(to);
                copyProperties(item, itemCopy);
                EntryProp entryCopy = new EntryProp(property.getName(), itemCopy);
                entryCopy.setAlias(property.getAlias());
                to.getProperties().add(entryCopy);
            } else {
                to.getProperties().add(property);
            }
        }
    }

    /** Property lookups read the property list as it is, so there is no index to rebuild. */
    public void createPropIndexsNoCache() {
    }
}
