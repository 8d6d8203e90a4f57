/*
 * Resolves metadata for multi-type base-data fields. For an entity and a possibly dotted field
 * path, getTypePropName finds the ItemClassProp, gets its companion type property through
 * getItemClassTypeProp, and rebuilds the path with that property's name. getItemClassTypeProp
 * searches the property's own parent first and then the root entity returned by getRootEntityType,
 * which climbs up from a main entity, entry or sub-entry.
 */
package kd.macc.iba.faf.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.util.StringUtils;
import kd.macc.iba.faf.datasync.exec.data.EntityProppertyPath;

public class EntityUtils {
    /**
     * 获取多类型基础资料的类型字段名
     * @param entityname 实体
     * @param field 属性
     * @return 属性名
     */
    public static String getTypePropName(String entityname, String field){
        String prefixField = "";
        int lastIndexOf;
        String itemclassField;
        if (field.contains(".")){
            lastIndexOf = field.lastIndexOf(".");
            prefixField = field.substring(0, lastIndexOf);
            itemclassField = field.substring(lastIndexOf + 1);
        } else {
            itemclassField = field;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityname);
        // Only the last path segment is looked up across the main entity type and its entries:
        // "entry.basedata" looks up "basedata", and the prefix "entry" is reattached to give
        // "entry.<typeName>".
        IDataEntityProperty property = dataEntityType.findProperty(itemclassField);
        if (property instanceof ItemClassProp){
            ItemClassTypeProp itemClassTypeProp = getItemClassTypeProp((ItemClassProp) property);
            if (itemClassTypeProp != null){
                return StringUtils.isEmpty(prefixField) ? itemClassTypeProp.getName() : prefixField + "." + itemClassTypeProp.getName();
            }
        }
        // Returns an empty string when the field is not multi-type base data or no usable type
        // property exists.
        return "";
    }

    public static ItemClassTypeProp getItemClassTypeProp(ItemClassProp property) {
        ItemClassTypeProp typeprop = (ItemClassTypeProp)property.getParent().getProperties().get(property.getTypePropName());
        MainEntityType rootEntityType = getRootEntityType(property);
        if (typeprop == null && rootEntityType != null) {
            typeprop = (ItemClassTypeProp)rootEntityType.findProperty(property.getTypePropName());
        }

        if (typeprop == null) {
            return null;
        } else {
            // A type property that has no item types is treated as missing.
            return typeprop.getItemTypes().isEmpty() ? null : typeprop;
        }
    }

    public static MainEntityType getRootEntityType(DynamicProperty property) {
        if (property.getParent() instanceof MainEntityType) {
            return (MainEntityType)property.getParent();
        } else if (property.getParent() instanceof SubEntryType) {
            // A sub-entry's parent is an entry whose parent is the main entity, so two levels are
            // climbed; any other kind of parent yields null.
            return (MainEntityType)((SubEntryType)property.getParent()).getParent().getParent();
        } else {
            return property.getParent() instanceof EntryType ? (MainEntityType)property.getParent().getParent() : null;
        }
    }

    /**
     * 实体属性路径
     */
    public static EntityProppertyPath getEntityProppertyPath(IDataEntityProperty property){
        return new EntityProppertyPath(property);
    }
}
