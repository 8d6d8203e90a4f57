/*
 * Stand-in for the platform's data record (kd.bos.dataentity.entity.DynamicObject): values by
 * property name, of a DynamicObjectType. A reference holds the referenced record, an entry a
 * DynamicObjectCollection. The typed getters convert the stored value; a missing number is 0.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

import com.alibaba.fastjson.serializer.SerializeConfig;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.DataStore;

public class DynamicObject extends DataEntityBase {

    static {
        // As JSON a record is its values, by property name.
        SerializeConfig.getGlobalInstance().put(DynamicObject.class,
                (serializer, object, fieldName, fieldType, features) -> serializer.write(((DynamicObject) object).getValues()));
    }

    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject() {
        this(new DynamicObjectType());
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    public Object get(String name) {
        Object value = values.get(name);
        if (value == null && !values.containsKey(name)) {
            IDataEntityProperty property = type.getProperty(name);
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = DataStore.newCollection(property, this);
                values.put(name, rows);
                return rows;
            }
            if (property != null && !property.getName().equals(name)) {
                return values.get(property.getName());
            }
            if (property == null) {
                return path(name);
            }
        }
        return value;
    }

    /** A name of no property: "ref.prop" read through the referenced record, "ref_id" its id. */
    private Object path(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id") && name.length() > 3) {
            String ref = name.substring(0, name.length() - 3);
            if (values.containsKey(ref) || type.getProperty(ref) != null) {
                Object head = get(ref);
                return head instanceof DynamicObject ? ((DynamicObject) head).getPkValue()
                        : head instanceof DynamicObjectCollection ? null : head;
            }
        }
        return null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        // "ref_id" of a reference property ref sets the referenced record's id, as the platform does
        if (type.getProperty(name) == null && name.endsWith("_id") && name.length() > 3
                && type.getProperty(name.substring(0, name.length() - 3)) instanceof DynamicComplexProperty) {
            set(name.substring(0, name.length() - 3), value);
            return;
        }
        // Unlike the platform's DynamicObject, which throws for a name its type lacks, this stub
        // adds a property under that name.
        if (type.getProperty(name) == null) {
            DataStore.learnProperty(type, name, value);
        }
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                row.setParent(this);
            }
        }
        values.put(name, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return value.toString();
    }

    public long getLong(String name) {
        Number number = toNumber(get(name));
        return number == null ? 0L : number.longValue();
    }

    public int getInt(String name) {
        Number number = toNumber(get(name));
        return number == null ? 0 : number.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Number number = toNumber(get(name));
        if (number == null) {
            return BigDecimal.ZERO;
        }
        return number instanceof BigDecimal ? (BigDecimal) number : new BigDecimal(number.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value instanceof Date ? (Date) value : null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), this);
            set(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) value;
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return value == null ? new LocaleString() : new LocaleString(value.toString());
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof DynamicObject) {
            return toNumber(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return new BigDecimal(((String) value).trim());
        }
        return null;
    }

    /** The values as stored, by property name. */
    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
