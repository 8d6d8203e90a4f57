/*
 * Stand-in for the platform's record copier (kd.bos.dataentity.entity.CloneUtils): clone gives a
 * new record of the same type with the same values; entry rows are copied, referenced records are
 * shared. With onlyDbProperty only values of the type's properties are copied; with
 * clearPrimaryKeyValue the copy and its entry rows have no id, so saving them stores new records.
 */
package kd.bos.dataentity.entity;

import java.util.Map;

public class CloneUtils {

    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object dataEntity) {
        if (!(dataEntity instanceof DynamicObject)) {
            return dataEntity;
        }
        DynamicObject source = (DynamicObject) dataEntity;
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (Map.Entry<String, Object> value : source.getValues().entrySet()) {
            String name = value.getKey();
            if (onlyDbProperty && source.getDynamicObjectType().getProperty(name) == null) {
                continue;
            }
            if (clearPrimaryKeyValue && "id".equals(name)) {
                continue;
            }
            Object v = value.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copies = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    DynamicObject rowCopy = (DynamicObject) clone(row);
                    rowCopy.setParent(copy);
                    copies.add(rowCopy);
                }
                v = copies;
            }
            copy.getValues().put(name, v);
        }
        return copy;
    }
}
