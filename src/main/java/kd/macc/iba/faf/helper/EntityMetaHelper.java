/*
 * Lists the flex properties of an entity by walking its metadata type recursively.
 * matchFlexProperty loads the type from the metadata cache. collect adds the name of each flex
 * property and descends into collection properties, using the collection name plus a dot as the
 * prefix.
 */
package kd.macc.iba.faf.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.FlexProp;

/**
 * 实体元数据
 */
public class EntityMetaHelper {

    /**
     * 实体的核算维度属性，分录上的带分录路径，如 entries.assgrp
     */
    public static List<String> matchFlexProperty(String entityNumber) {
        List<String> list = new ArrayList<>();
        // An empty entity number gives an empty list without reading the metadata cache.
        if (StringUtils.isEmpty(entityNumber)) {
            return list;
        }
        collect(EntityMetadataCache.getDataEntityType(entityNumber), "", list);
        return list;
    }

    private static void collect(DynamicObjectType type, String prefix, List<String> list) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof FlexProp) {
                list.add(prefix + property.getName());
            } else if (property instanceof DynamicCollectionProperty) {
                // Prefixes build up through nesting, so a flex property two collection levels down
                // carries both collection names.
                collect(((DynamicCollectionProperty) property).getItemType(), prefix + property.getName() + ".", list);
            }
        }
    }
}
