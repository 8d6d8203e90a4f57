/*
 * The drop-down list of an entity's combo field, from its metadata: item value to its caption, in
 * the field's order. The field is named in any case ("valueType" is valuetype); a field that is no
 * combo gives an empty list.
 */
package kd.macc.iba.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

public class QueryBillDownListHelper {

    private QueryBillDownListHelper() {
    }

    public static Map<String, Object> getDownList(String entityNumber, String fieldName) {
        Map<String, Object> list = new LinkedHashMap<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
            if (property.getName().equalsIgnoreCase(fieldName) && property instanceof ComboProp) {
                for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                    list.put(item.getValue(), item.getName().getLocaleValue());
                }
            }
        }
        return list;
    }
}
